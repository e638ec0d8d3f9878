/*
 * When the animation it is attached to ends, it opens the library's selected book through
 * LibraryController.openSelectedBook, so the book opens after the transition rather than during
 * it.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.renreria.bamboopapertab.controller.LibraryController;

public final class LibraryAnimationEndListener extends AnimatorListenerAdapter {
  public final LibraryController controller;

  public LibraryAnimationEndListener(LibraryController libraryController) {
    this.controller = libraryController;
  }

  @Override
  public final void onAnimationEnd(Animator animator) {
    LibraryController.openSelectedBook(this.controller);
  }
}
