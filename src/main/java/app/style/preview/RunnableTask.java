/*
 * Wraps one deferred action in a Runnable so it can be posted to a handler: kind picks the action,
 * and receiver and payload are cast to the types that action expects. Kinds 0 to 3 refresh one
 * page thumbnail, re-lay the thumbnails after an orientation change, react to a canvas touch
 * outside the toolbar, and save a page; any other kind shows a toast for a payment result. If kind
 * does not match the object types, run fails with a ClassCastException.
 */
package app.style.preview;

import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.Toast;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.CreationModeController;
import com.renreria.bamboopapertab.controller.ToolsController;

import app.ink.Page;
import app.listeners.BrowsePagesLayoutListener;
import app.listeners.BrowsePagesPresenter;
import listeners.ScreenConfiguration;
import app.storage.PageImageManager;
import app.storage.UriGroupWaiter;
import app.billing4.PayResult;

import billing2.BillingService;

import observable.ObservableArrayList;

/**
 * A Runnable task wrapper
 */
public final class RunnableTask implements Runnable {

    public final Object receiver;
    public final Object payload;
    /**
     * Picks the branch in run; every value other than 0–3 falls through to the payment branch.
     */
    public final int kind;

    public RunnableTask(int kind, Object receiver, Object payload) {
        this.kind = kind;
        this.receiver = receiver;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // ThumbnailAdapter.onPageChanged posts this kind, so it runs on the handler's
                // thread after a page has changed.
                ThumbnailAdapter ma = (ThumbnailAdapter) this.receiver;
                Page page = (Page) payload;
                int position = ma.indexOf2(page);
                // A page that is no longer in the list (index -1) is ignored.
                if (position >= 0) {
                    // An existing loading entry is only switched to false here; getView then hides
                    // the indicator once and removes the entry.
                    if (ma.loadingStates.get(page) != null) {
                        ma.loadingStates.put(page, false);
                    }
                    ma.selectionModel.check();
                    ObservableArrayList<Page> list = ma.pageList;
                    // The same page is set back into its slot between a before and an after
                    // notification, so observers redraw that one row even though the list contents
                    // do not change.
                    ObservableArrayList.notifyListeners(list.otherListeners, page, position, false);
                    list.set(position, page);
                    ObservableArrayList.notifyListeners(list.otherListeners, page, position, true);
                    ma.selectionModel.check();
                }
                break;
            }
            case 1: {
                BrowsePagesPresenter browsePagesPresenter = (BrowsePagesPresenter) this.receiver;
                ScreenConfiguration screenConfiguration = (ScreenConfiguration) payload;
                final var menu = browsePagesPresenter.gestureHandler.isPanelVisible();
                browsePagesPresenter.gestureHandler.onOrientationChanged(menu, screenConfiguration.orientation);
                ThumbnailAdapter thumbnailAdapter = browsePagesPresenter.pagesAdapter;
                thumbnailAdapter.orientation = screenConfiguration.orientation;

                // Every thumbnail is set again, last to first, so each row is rebuilt with the
                // orientation stored just above.
                int index = (thumbnailAdapter.pageList.size() - 1);

                while (index >= 0) {
                    ObservableArrayList<Page> list = thumbnailAdapter.pageList;
                    Page page = list.get(index);
                    ObservableArrayList.notifyListeners(list.otherListeners, page, index, false);
                    list.set(index, page);
                    ObservableArrayList.notifyListeners(list.otherListeners, page, index, true);
                    index--;
                }

                // The menu's visibility must be read before dismissAll hides it; if the menu was
                // showing, a layout listener is added and a layout is forced so that
                // BrowsePagesLayoutListener runs after the container's next layout.
                final var menuShown = browsePagesPresenter.quickActionMenu.isShowing(101);
                browsePagesPresenter.quickActionMenu.dismissAll();

                if (menuShown) {
                    browsePagesPresenter.browsePagesContainer.addOnLayoutChangeListener(new BrowsePagesLayoutListener(browsePagesPresenter));
                    browsePagesPresenter.browsePagesContainer.forceLayout();
                }
            }
            break;
            case 2: {
                CreationModeController creationModeController = (CreationModeController) this.receiver;
                MotionEvent motionEvent = (MotionEvent) this.payload;
                ToolsController toolsController = creationModeController.toolsController;
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // Touches on the toolbar are ignored; anywhere else, phones get a dialog and
                // larger screens get a colour popup anchored at the touch point, rounded to whole
                // pixels.
                if (!toolsController.toolsView.isTouchInToolbar(x, y)) {
                    if (toolsController.getViewContext().getResources().getBoolean(R.bool.is_smartphone)) {
                        toolsController.showObviLorDialog();
                    } else {
                        toolsController.showColorPopup(1, new Point(Math.round(x), Math.round(y)));
                    }
                }
            }
            break;
            case 3:
                ((PageImageManager) this.receiver).savePage((UriGroupWaiter) this.payload);
                break;
            default: {
                final BillingService billingService = (BillingService) this.receiver;
                final PayResult payResult = (PayResult) this.payload;

                final String networkErrorState = "6002";
                final String canceledState = "6001";
                final String underProcessingState = "8000";
                final String successState = "9000";
                final String orderParamsErrorState = "4000";

                // The status is compared as a string against these codes; a null status, the
                // order-parameter code and any unknown code all produce the order-failed message.
                final var result = payResult.resultStatus;
                String text;
                if (result != null) {
                    switch (result) {
                        case networkErrorState: {
                            text = billingService.context.getString(R.string.payment_network_error);
                            break;
                        }
                        case canceledState: {
                            text = billingService.context.getString(R.string.payment_canceled);
                            break;
                        }
                        case underProcessingState: {
                            text = billingService.context.getString(R.string.payment_under_process);
                            break;
                        }
                        case successState: {
                            text = billingService.context.getString(R.string.payment_successful);
                            break;
                        }
                        case orderParamsErrorState:
                        default: {
                            text = billingService.context.getString(R.string.payment_order_failed);
                            break;
                        }
                    }
                } else {
                    text = billingService.context.getString(R.string.payment_order_failed);
                }

                Toast.makeText(billingService.context, text, Toast.LENGTH_LONG).show();
            }
        }
    }

}
