/*
 * Observer shared by two LiveData streams and chosen by eventType. Mode 0 receives one-shot
 * Resource wrappers of cloud sync events and drives the library's cloud button, its book-list
 * subscription and a session-expired alert. Any other value receives store connection changes and
 * rebuilds the add-book menu. Each value is cast to the type its mode expects, so registering the
 * observer with the wrong eventType throws ClassCastException.
 */
package app.listeners;

import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.CloudStatefulButton;

import app.state.SyncEvent;
import app.billing3.StoreManager;
import app.util.ItemList;
import app.dialog.DialogUtils;
import app.dialog.MenuItemAdapter;
import app.ink.Resource;

public final class CloudStateObserver implements Observer<Object> {
  public final int eventType;
  public final LibraryController controller;

  public CloudStateObserver(LibraryController libraryController, int i) {
    this.eventType = i;
    this.controller = libraryController;
  }

  @Override
  public final void onChanged(Object o) {
    switch (this.eventType) {
      case 0: {
        LibraryController controller = this.controller;
        Resource<SyncEvent.SyncEventType> data = (Resource) o;
        // getContentIfNotHandled returns null once the event has been consumed, so a redelivered
        // event does nothing.
        SyncEvent.SyncEventType syncEventType = data.getContentIfNotHandled();
        if (syncEventType != null) {
          switch (syncEventType.ordinal()) {
            case 0:
              controller.updateCloudButtonState();
              break;
            case 1:
              // The flag defaults to true and is then written false, so the success toast appears
              // after the first successful sync only.
              if (controller.prefsManager.prefs().getBoolean("inkspaceFirstSync", true)) {
                Toast.makeText(controller.getActivityContext(), controller.getActivityContext().getString(R.string.cloud_sync_success_message), Toast.LENGTH_LONG).show();
                controller.prefsManager.prefs().edit().putBoolean("inkspaceFirstSync", false).apply();
              }
              controller.updateCloudButtonState();
              controller.subscribeBookList();
              break;
            case 2:
              controller.subscribeBookList();
              break;
            case 3:
              // The ERROR state and the alert are skipped when the stored
              // "cloudErrorSessionExpired" value maps to code 3. The alert's button listener is
              // built in mode 0.
              if (androidx.activity.result.ValueNames.codeOf(controller.prefsManager.prefs().getString("cloudErrorSessionExpired", "CLEAR")) != 3) {
                controller.libraryView.getCloudButton().setState(CloudStatefulButton.CloudState.ERROR);
                LibraryDialogClickListener clickListener = new LibraryDialogClickListener(controller, 0);
                DialogUtils.showAlert(controller.getActivityContext(), R.string.cloud_alert_session_expired_title, R.string.cloud_alert_session_expired_text, R.string.alert_dialog_ok, clickListener);
              }
              break;
            default:
              break;
          }
        }
        break;
      }
      default: {
        LibraryController controller = this.controller;
        // The connection state itself is never read. Any change rebuilds the menu from
        // buildAddBookMenu and notifies the adapter, and nothing happens until the adapter exists.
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
