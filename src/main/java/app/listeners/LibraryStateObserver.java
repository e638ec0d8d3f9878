/*
 * Observer shared by two streams and chosen by eventType. Mode 0 handles login events, stepping
 * the library's startup dialogs, progress indicator, book list and cloud error session. Any other
 * value rebuilds the add-book menu whenever the store connection changes.
 */
package app.listeners;

import androidx.lifecycle.Observer;

import com.renreria.bamboopapertab.controller.LibraryController;

import app.auth.LoginEvent;
import app.billing3.StoreManager;
import app.util.ItemList;
import app.dialog.MenuItemAdapter;
import app.ink.Resource;

public final class LibraryStateObserver implements Observer<Object> {
  public final int eventType;
  public final LibraryController controller;

  public LibraryStateObserver(LibraryController libraryController, int i) {
    this.eventType = i;
    this.controller = libraryController;
  }

  @Override
  public final void onChanged(Object o) {
    switch (this.eventType) {
      case 0: {
        LibraryController controller = this.controller;
        Resource<LoginEvent> data = (Resource) o;
        // content is read directly rather than through a one-shot accessor, so a redelivered event
        // runs its case again; only cases 4 and 5 check handled.
        switch (data.content.ordinal()) {
          case 0:
            // startupChecksDone links the cases. Case 0 sets it, and case 1 then shows the startup
            // dialogs once unless the migration prompt was shown. Cases 1 and 2 clear it.
            controller.startupChecksDone = true;
            break;
          case 1:
            if (!controller.showNimbusMigrationIfNeeded() && controller.startupChecksDone) {
              controller.showStartupDialogs();
            }
            controller.startupChecksDone = false;
            controller.prefsManager.setCloudErrorSession(1);
            break;
          case 2:
            controller.startupChecksDone = false;
            controller.showStartupDialogs();
            break;
          case 3:
            controller.libraryView.getProgressIndicator().show();
            break;
          case 4:
          case 5:
            // An event that was already handled skips reopening the book list but still resets the
            // error session and hides the progress indicator.
            if (!data.handled) {
              controller.showBookList(controller.dataPersistence.getCurrentBook(), -1);
            }
            controller.prefsManager.setCloudErrorSession(1);
            controller.libraryView.getProgressIndicator().dismiss();
            break;
          case 6:
            controller.libraryView.getProgressIndicator().dismiss();
            break;
          default:
            break;
        }
        break;
      }
      default: {
        LibraryController controller = this.controller;
        StoreManager.ConnectionState connectionState = (StoreManager.ConnectionState) o;
        if (controller.addBookAdapter != null) {
          ItemList items = new ItemList(controller.buildAddBookMenu());
          MenuItemAdapter adapter = controller.addBookAdapter;
          adapter.items = items;
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
