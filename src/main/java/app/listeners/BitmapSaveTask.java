/*
 * Writes a bitmap as a PNG file at the path that the navigator's path resolver derives from a URI.
 * As a Runnable it can run on any thread or executor it is handed to.
 */
package app.listeners;

import android.graphics.Bitmap;
import android.net.Uri;

import com.renreria.bamboopapertab.controller.PageNavigator;

import app.device.BitmapSaver;

public final class BitmapSaveTask implements Runnable {
  public final PageNavigator controller;
  public final Bitmap bitmap;
  public final Uri uri;

  public BitmapSaveTask(PageNavigator pageNavigator, Bitmap bitmap, Uri uri) {
    this.controller = pageNavigator;
    this.bitmap = bitmap;
    this.uri = uri;
  }

  @Override
  public final void run() {
    BitmapSaver.save(this.bitmap, this.controller.pathResolver.toPath(this.uri), Bitmap.CompressFormat.PNG);
  }
}
