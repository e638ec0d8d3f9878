/*
 * Hosts the library screen. onCreate builds a LibraryController over the LibraryView and registers
 * it as the click, touch, menu, back-press and lifecycle handler. It then subscribes to the shared
 * ExchangeBroadcastRegistrar, whose result LiveData carries service broadcasts that
 * handleBroadcast turns into list changes, dialogs, toasts, exports or a book opening. Importing a
 * file from a VIEW intent is guarded by importHandled, which survives recreation through the
 * saved-state bundle and is reset by each new intent. A USB attach receiver is registered in
 * onCreate and unregistered in onDestroy, and on API 25 and above a quick-note shortcut is
 * published.
 */
package com.renreria.bamboopapertab;


import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;


import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.controller.BradaLixController;
import com.renreria.bamboopapertab.controller.BookPreviewController;
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.FloatingActionsMenu;
import com.renreria.bamboopapertab.view.LibraryView;

import app.device.DeviceUtils;
import app.device.UsbAttachReceiver;

import app.dialog.DialogUtils;

import app.bradalix.io.ImportFiles;
import exchange.ExchangeBroadcastRegistrar;

import app.listeners.LibraryAnimationEndListener;
import app.listeners.LibraryCallbacks;
import app.listeners.StoreOpenClickListener;

import app.ink.Notebook;
import app.ink.NotebookList;
import app.ink.Resource;

import app.ui.BookPreferencesFragment;

import app.preview.StylePreviewPanel;

import settings.PreferenceSettings;

import tasks.IntentImportAction;

import app.ui2.ActivityHost;
import app.ui2.BaseActivity;
import app.ui2.MultiScreenObserver;
import app.ui2.OrientationLock;

import java.util.Collections;

/**
 * Activity showing the user's library of books.
 */
public class LibraryActivity extends BaseActivity implements ActivityHost {

    public static final int NONE = 0;

    /**
     * Obtained in onCreate through the application context's system-service lookup under the name
     * IPrefsManager; handleBroadcast uses it to clear the stored service state and
     * refreshQuickNoteShortcut to write the shortcut counter.
     */
    public PreferenceSettings prefsManager;
    public LibraryController libraryController;
    //Handles rotation locking states
    public OrientationLock orientationLock;
    public LibraryView libraryView;
    /**
     * Stays null below API 25, so each use is preceded by an SDK check or a null check.
     */
    public ShortcutManager shortcutManager;
    /**
     * True once the current intent's import has been started, or an import result or abort
     * broadcast has arrived; onNewIntent resets it, and it is saved under the bookimport.handled
     * key so a recreated activity doesn't start the same import again.
     */
    public boolean importHandled = false;

    @Override
    @SuppressLint("WrongConstant")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        orientationLock = new OrientationLock(this);

        android.support.v4.media.ResourceParser.cloudService(this);
        prefsManager = (PreferenceSettings) getApplicationContext().getSystemService("IPrefsManager");

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 25) {
            shortcutManager = getSystemService(ShortcutManager.class);
        }

        //Set up library view
        Intent intent = getIntent();
        // The show_menu extra, false when absent, reaches the controller as its showPreferences
        // argument.
        boolean showPreferences = intent.getBooleanExtra("show_menu", false);
        libraryView = (LibraryView) findViewById(R.id.library_container);
        libraryController = new LibraryController(this, this,
                libraryView, this, this, showPreferences);
        // These controller fields are assigned right after construction and before any listener is
        // attached, so no handler can run while they are still unset.
        libraryController.fragmentManager = getSupportFragmentManager();
        libraryController.openAnimator = orientationLock;
        libraryController.rootDelegate = this;

        // assign listeners
        libraryView.findViewById(R.id.library_container).setOnClickListener(libraryController);
        // With a toolbar and no drawer, each action has its own button. Otherwise the menu button
        // and floating menu take their place. The store and cloud buttons are wired in both cases.
        if (libraryView.toolbar != null && libraryView.navigationDrawer == null) {
            libraryView.addBookButton.setOnClickListener(libraryController);
            libraryView.deleteButton.setOnClickListener(libraryController);
            libraryView.infoButton.setOnClickListener(libraryController);
            libraryView.exportButton.setOnClickListener(libraryController);
            libraryView.cloudButton.setOnClickListener(libraryController);
            libraryView.preferencesButton.setOnClickListener(libraryController);
            libraryView.storeButton.setOnClickListener(libraryController);
        } else {
            libraryView.cloudButton.setOnClickListener(libraryController);
            libraryView.overflowButton.setOnClickListener(libraryController);
            libraryView.storeButton.setOnClickListener(libraryController);
            FloatingActionsMenu actionsMenu = libraryView.floatActionMenu;
            if (actionsMenu != null) {
                actionsMenu.setAddButtonClickListener(libraryController);
            }
        }
        // The store button is hidden when either DeviceUtils check returns true.
        libraryView.setStoreButtonVisible(!DeviceUtils.isHuaweiChina() && !DeviceUtils
                .hasSystemProperty(0, "ro.bamboo.license", "examplepartner"));
        libraryView.findViewById(R.id.library_container).setOnTouchListener(libraryController);
        libraryView.bookList.setOnTouchListener(libraryController);
        // In drawer layouts the drawer, toolbar and floating-menu container also forward touches
        // to the controller; without a drawer only the toolbar is added.
        if (libraryView.hasNavigationDrawer) {
            libraryView.navigationDrawer.setOnTouchListener(libraryController);
            libraryView.toolbar.setOnTouchListener(libraryController);
            libraryView.findViewById(R.id.fa_menu_container).setOnTouchListener(libraryController);
        } else {
            libraryView.toolbar.setOnTouchListener(libraryController);
        }
        // Item and menu clicks are wired only when a drawer exists; this branch needs toolbar to
        // be a Toolbar and floatActionMenu to be non-null.
        if (libraryView.hasNavigationDrawer) {
            libraryView.drawerList.setOnItemClickListener(libraryController);
            ((Toolbar) libraryView.toolbar).setOnMenuItemClickListener(libraryController);
            libraryView.floatActionMenu.setOnItemClickListener(libraryController);
        }

        // The controller is registered three ways: for back presses, for androidx Lifecycle
        // events, and in the base activity's handlers list.
        setBackPressListener(libraryController);
        getLifecycle().addObserver(libraryController);
        handlers.add(libraryController);

        // Double-checked lazy creation of the process-wide registrar, locking on its Companion so
        // two threads can't both create and store an instance.
        ExchangeBroadcastRegistrar.Companion holderLock = ExchangeBroadcastRegistrar.Companion;
        ExchangeBroadcastRegistrar holder = ExchangeBroadcastRegistrar.instance;
        if (holder == null) {
            synchronized (holderLock) {
                holder = ExchangeBroadcastRegistrar.instance;
                if (holder == null) {
                    holder = new ExchangeBroadcastRegistrar();
                    ExchangeBroadcastRegistrar.instance = holder;
                }
            }
        }
        // Observing with this activity as owner ties the subscription to its lifecycle, so
        // LiveData delivers values only while the activity is active and drops the observer on
        // destroy.
        holder.result.observe(this, new MultiScreenObserver(this, 1));
        importHandled = false;
        // Restoring the flag here, before openBookFromIntent runs below, is what keeps a recreated
        // activity from importing its launch intent a second time.
        if (savedInstanceState != null) {
            importHandled = savedInstanceState.getBoolean("com.renreria.bamboopapertab.bookimport.handled");
        }

        ExchangeBroadcastRegistrar currentHolder = ExchangeBroadcastRegistrar.instance;
        if (currentHolder == null) {
            synchronized (holderLock) {
                currentHolder = ExchangeBroadcastRegistrar.instance;
                if (currentHolder == null) {
                    currentHolder = new ExchangeBroadcastRegistrar();
                    ExchangeBroadcastRegistrar.instance = currentHolder;
                }
            }
        }
        // A result already stored in the registrar is processed at once instead of waiting for the
        // observer; handleBroadcast returns early when the resource yields no intent.
        final Resource<Intent> result = (Resource<Intent>) currentHolder.result.getValue();
        if (result != null) {
            handleBroadcast(result);
        }

        //Check if launched from intent
        openBookFromIntent(intent);

        // Register receiver for USB attach and detach events
        IntentFilter intentFilter = new IntentFilter();
        // Attach and detach events for both accessories and host-mode devices go to one shared
        // receiver.
        intentFilter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        // Same double-checked singleton as above; onDestroy looks up the same instance, so it
        // unregisters the object registered here.
        UsbAttachReceiver.Companion receiverLock = UsbAttachReceiver.Companion;
        UsbAttachReceiver receiver = UsbAttachReceiver.instance;
        if (receiver == null) {
            synchronized (receiverLock) {
                receiver = UsbAttachReceiver.instance;
                if (receiver == null) {
                    receiver = new UsbAttachReceiver();
                    UsbAttachReceiver.instance = receiver;
                }
            }
        }
        registerReceiver(receiver, intentFilter);

        // The shortcut opens CreationModeActivity with the VIEW action and two boolean extras;
        // setDynamicShortcuts replaces all earlier dynamic shortcuts with this one, so running
        // onCreate again doesn't add duplicates.
        if (sdkVersion >= 25) {
            Intent intent2 = new Intent(this, CreationModeActivity.class);
            intent2.putExtra("com.renreria.bamboopapertab.fromHomescreenApp", true);
            intent2.putExtra("com.renreria.bamboopapertab.openFromLibrary", true);
            intent2.addFlags(268468224);
            intent2.setAction("android.intent.action.VIEW");

            // The id quick_note is the one refreshQuickNoteShortcut uses when it asks to pin the
            // shortcut.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "quick_note")
                    .setShortLabel(getString(R.string.quick_note_text))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_quicknote_shortcut))
                    .setIntent(intent2)
                    .build();

            if (shortcutManager != null) {
                shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut));
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Unregistering before super.onDestroy pairs with the registerReceiver call in onCreate.
        UsbAttachReceiver.Companion receiverLock = UsbAttachReceiver.Companion;
        UsbAttachReceiver receiver = UsbAttachReceiver.instance;
        if (receiver == null) {
            synchronized (receiverLock) {
                receiver = UsbAttachReceiver.instance;
                if (receiver == null) {
                    receiver = new UsbAttachReceiver();
                    UsbAttachReceiver.instance = receiver;
                }
            }
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Cleared so the new intent can start an import even if the previous one was handled;
        // setIntent makes later getIntent calls return this intent.
        importHandled = false;
        setIntent(intent);
        openBookFromIntent(intent);
    }

    /**
     * Checks if the library was launched from an intent containing a book uri. If so, attempts to import it.
     * @param intent Intent from which library was launched
     */
    public final void openBookFromIntent(Intent intent) {
        // Nothing happens unless ImportFiles finds a URI in the intent and the controller exists.
        // The import then starts only for a VIEW action, when no import is marked handled and
        // BradaLixService isn't running; a VIEW intent that arrives while the service runs is
        // skipped and leaves importHandled unchanged.
        if (ImportFiles.getUriFromIntent(intent) != null && libraryController != null) {
            boolean serviceRunning = BradaLixService.isServiceRunning(getApplicationContext());
            boolean openBookFromIntent = "android.intent.action.VIEW".equals(intent.getAction());
            if (!importHandled && openBookFromIntent && !serviceRunning) {
                LibraryController controller = libraryController;
                // The book list is built first, from the current book, when bookCollection is
                // still null.
                if (controller.bookCollection == null) {
                    controller.showBookList(controller.dataPersistence.getCurrentBook(), -1);
                }
                // The import is posted to the view's queue, so it runs later on the UI thread,
                // after the current onCreate or onNewIntent call returns.
                controller.libraryView.post(new IntentImportAction(controller, intent));
                importHandled = true;
            }
        }
    }

    /**
     * Dispatches on the intent action: import results, import abort, export results, progress
     * updates and generated content each have a branch, and any other action is ignored.
     */
    public final void handleBroadcast(Resource<Intent> resource) {
        Intent intent = resource.getContentIfNotHandled();
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.renreria.bamboopapertab.BradaLixService.IMPORT_BROADCAST".equals(action)) {
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification 2 is cancelled before the result is handled; the content-generation
            // branch cancels the same id.
            manager.cancel(2);
            LibraryController controller = libraryController;
            if (controller != null) {
                BradaLixController exchange = controller.bradaLix;
                // result_code selects the outcome: 1 to 4 and 10 map to error strings, 5 is
                // success, 7 logs a warning, and any other code, including the -1 default, shows
                // no message.
                int resultCode = intent.getIntExtra("result_code", -1);
                Resources resources = exchange.getContext().getResources();
                String message;
                if (resultCode == 1) {
                    message = resources.getString(R.string.file_exchange_insufficient_storage);
                } else if (resultCode == 2) {
                    message = resources.getString(R.string.file_exchange_corrupted_file);
                } else if (resultCode == 3) {
                    message = resources.getString(R.string.file_exchange_unsupported_file_format);
                } else if (resultCode == 4) {
                    message = resources.getString(R.string.file_exchange_internal_error);
                } else if (resultCode == 5) {
                    // On success the book is loaded with its pages. With no replaced_book_id
                    // (default -1) it is inserted right after the selected notebook, so a
                    // selection at index 3 puts it at index 4; otherwise it takes the replaced
                    // book's place, the adapter is refreshed and the selection moves to the book's
                    // new index.
                    long bookId = intent.getLongExtra("book_id", -1L);
                    long replacedBookId = intent.getLongExtra("replaced_book_id", -1L);
                    boolean unsupportedStyle = intent.getBooleanExtra("unsupported_book_style", false);
                    boolean unsupportedCover = intent.getBooleanExtra("unsupported_cover_type", false);
                    boolean unsupportedPaper = intent.getBooleanExtra("unsupported_paper_type", false);
                    Notebook book = exchange.appSettings.getBookWithPages(bookId);
                    book.setStateFlag(false);
                    if (replacedBookId == -1L) {
                        NotebookList books = exchange.bookLibrary;
                        books.insertNotebook(books.selectedNotebook.indexInLibrary + 1, book);
                    } else {
                        exchange.bookLibrary.replaceNotebookById(replacedBookId, book);
                        ((BaseAdapter) ((AdapterView) exchange.libraryView.bookList).getAdapter()).notifyDataSetChanged();
                        int index = exchange.bookLibrary.notebooks.indexOf(book);
                        exchange.libraryView.setSelectedBook(index);
                    }
                    // The library is saved in both cases; at most one unsupported-content warning
                    // is chosen, checked in the order style, cover, paper.
                    exchange.appSettings.saveLibraryInBackground(exchange.bookLibrary);
                    if (unsupportedStyle) {
                        message = resources.getString(R.string.file_import_unsupported_style_alert);
                    } else if (unsupportedCover) {
                        message = resources.getString(R.string.file_import_unsupported_cover_alert);
                    } else if (unsupportedPaper) {
                        message = resources.getString(R.string.file_import_unsupported_paper_alert);
                    } else {
                        message = null;
                    }
                } else if (resultCode == 7) {
                    Log.w("BradaLixCtr", "onBookImport() Invalid book exchange service request!");
                    message = null;
                } else if (resultCode == 10) {
                    message = resources.getString(R.string.file_import_nonpurchased_style_alert);
                } else {
                    message = null;
                }
                // The view's dialog is dismissed whatever the result code, before any result
                // dialog appears.
                exchange.libraryView.dismissDialog();
                if (message != null) {
                    // A non-purchased style gets a dialog instead of a plain alert. The purchase
                    // and cancel buttons share one StoreOpenClickListener. The style id defaults to -1
                    // when the extra is missing.
                    if (resultCode == 10) {
                        int styleId = intent.getIntExtra("purchase_book_style_id", -1);
                        AlertDialog.Builder builder = DialogUtils.newBuilder(exchange.getContext());
                        StoreOpenClickListener purchaseCallback = new StoreOpenClickListener(exchange, styleId);
                        builder.setMessage(R.string.file_import_nonpurchased_style_alert);
                        builder.setPositiveButton(exchange.getContext().getResources().getString(R.string.alert_dialog_purchase),
                                purchaseCallback);
                        String cancelText = exchange.getContext().getResources().getString(R.string.alert_dialog_cancel);
                        builder.setNegativeButton(cancelText, purchaseCallback);
                        builder.create().show();
                    } else {
                        exchange.showErrorDialog(message, null);
                    }
                }
            }
            // These two steps run whether or not the controller exists.
            prefsManager.clearServiceState();
            importHandled = true;
        } else if ("com.renreria.bamboopapaertab.ExchangeServiceMonitor.IMPORT_ABORT".equals(action)) {
            // An abort only marks the import handled; no dialog or message is shown.
            importHandled = true;
        } else {
            // Both plain and PDF export results go to BradaLixController.handleServiceResult,
            // after which the stored service state is cleared.
            if ("com.renreria.bamboopapertab.BradaLixService.EXPORT_BROADCAST".equals(action)
                    || "com.renreria.bamboopapertab.BradaLixService.EXPORT_PDF_BROADCAST".equals(action)) {
                LibraryController controller = libraryController;
                if (controller != null) {
                    controller.bradaLix.handleServiceResult(intent);
                }
                prefsManager.clearServiceState();
            } else if ("com.renreria.bamboopapertab.BradaLixService.PROGRESS_UPDATE_BROADCAST".equals(action)
                    || "com.renreria.bamboopapertab.BookContentGenerationService.PROGRESS_UPDATE_BROADCAST".equals(action)) {
                LibraryController controller = libraryController;
                if (controller != null) {
                    LibraryView exchangeView = controller.bradaLix.libraryView;
                    // Progress defaults to 99 when the extra is missing and is applied only while
                    // the view's alert dialog is showing.
                    int progress = intent.getIntExtra("progress", 99);
                    if (exchangeView.alertDialog.isShowing()) {
                        exchangeView.alertDialog.setProgress(progress);
                    }
                }
            } else if ("com.renreria.bamboopapertab.BookContentGenerationService.CONTENT_GENERATED_BROADCAST".equals(action)) {
                NotificationManager nM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                nM.cancel(2);
                LibraryController controller = libraryController;
                if (controller != null) {
                    // Only result codes 4 and 5 act: 4 shows an internal-error toast, 5 acts on
                    // request_code, and any other code only dismisses the dialog.
                    int resultCode = intent.getIntExtra("result_code", -1);
                    Resources resources = controller.getActivityContext().getResources();
                    String message;
                    if (resultCode == 4) {
                        message = resources.getString(R.string.file_exchange_internal_error);
                    } else {
                        if (resultCode == 5) {
                            long bookId = intent.getLongExtra("book_id", -1L);
                            int requestCode = intent.getIntExtra("request_code", -1);
                            Bundle requestExtras = intent.getBundleExtra("request_extras");
                            // Request 100 opens the generated book: view focus is cleared, the
                            // book becomes pendingBook, the orientation lock is set, and the
                            // library animates out with LibraryAnimationEndListener called when
                            // the animation ends.
                            if (requestCode == 100) {
                                controller.clearViewFocus();
                                controller.pendingBook = controller.dataPersistence.getBookWithPages(bookId);
                                OrientationLock lock = controller.openAnimator;
                                lock.locked = true;
                                Display defaultDisplay = lock.activity.getWindowManager().getDefaultDisplay();
                                defaultDisplay.getRotation();
                                defaultDisplay.getRotation();
                                LibraryView controllerView = controller.libraryView;
                                controllerView.animateOut(new LibraryAnimationEndListener(controller),
                                        controllerView.getResources()
                                                .getInteger(R.integer.library_pre_book_open_animation_duration), null);
                            } else if (requestCode == 200) {
                                // Request 200 exports the book: a filename in request_extras
                                // selects PDF export under that name, while missing extras or a
                                // missing filename use the plain export.
                                Notebook book = controller.dataPersistence.getBookWithPages(bookId);
                                String filename;
                                if (requestExtras != null) {
                                    filename = requestExtras.getString("filename");
                                } else {
                                    filename = null;
                                }
                                if (filename == null) {
                                    controller.bradaLix.exportBook(book);
                                } else {
                                    controller.bradaLix.exportBookPdf(book, filename);
                                }
                            }
                        }
                        message = null;
                    }
                    controller.libraryView.dismissDialog();
                    if (message != null) {
                        Toast.makeText(controller.getActivityContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

    /**
     * The saved keys differ from the field names: has_fragment_attached stores preferencesShown,
     * first_run stores layoutPending and waiting_for_login stores startupChecksDone;
     * onRestoreInstanceState reads them back under the same keys.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LibraryController controller = libraryController;
        outState.putBoolean("has_fragment_attached", controller.preferencesShown);
        outState.putBoolean("first_run", controller.layoutPending);
        outState.putBoolean("waiting_for_login", controller.startupChecksDone);
        outState.putBoolean("com.renreria.bamboopapertab.bookimport.handled", importHandled);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LibraryController controller = libraryController;
        // The current field values serve as defaults, so a missing key leaves the field unchanged.
        controller.layoutPending = savedInstanceState.getBoolean("first_run", controller.layoutPending);
        controller.startupChecksDone = savedInstanceState.getBoolean("waiting_for_login", controller.startupChecksDone);
        BookPreferencesFragment fragment =
                (BookPreferencesFragment) controller.fragmentManager.findFragmentByTag("preferences_fragment");
        boolean hasFragmentAttached = savedInstanceState.getBoolean("has_fragment_attached");
        // While preferences are showing the cloud button is hidden, and on smartphone layouts the
        // overflow button and floating menu are hidden too.
        if (hasFragmentAttached) {
            controller.libraryView.getCloudButton().setVisibility(View.GONE);
            if (controller.getActivityContext().getResources().getBoolean(R.bool.is_smartphone)) {
                controller.libraryView.getOverflowButton().setVisibility(View.GONE);
                controller.libraryView.getFloatActionMenu().setVisibility(View.GONE);
            }
            controller.preferencesShown = hasFragmentAttached;
        }
        // An existing preview controller just receives the fragment's bookModel. Otherwise a new
        // one is built from the fragment arguments, with book.id.key defaulting to -1; it is set
        // as the fragment's callback, restores its state from the arguments and is then refreshed.
        if (fragment != null) {
            BookPreviewController previewController = controller.preferencesFragment;
            if (previewController != null) {
                previewController.onBookUpdated(fragment.bookModel, 0);
            } else {
                Bundle arguments = fragment.getArguments();
                long bookId = arguments.getLong("book.id.key", -1L);
                controller.cloudSync.getSelectedBookId().setValue(bookId);
                arguments.getInt("book.state.key");
                BookPreviewController newController =
                        new BookPreviewController(controller.getActivityContext(), bookId, controller.popupCallback);
                controller.preferencesFragment = newController;
                fragment.callback = newController;
                StylePreviewPanel previewPanel = fragment.bookModel;
                newController.onRestoreState(arguments);
                newController.onBookUpdated(previewPanel, 0);
                controller.preferencesShown = true;
            }
            // In both cases the library animates out over the library-to-preferences duration,
            // with LibraryCallbacks passed in for the controller.
            controller.libraryView.animateOut(null,
                    controller.getActivityContext().getResources().getInteger(R.integer.library_to_preferences_animation_duration),
                    new LibraryCallbacks(controller));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Redirect for the enter store button
     */
    public void enterStore(View view) {
        // Forwards the view to the controller's onClick, the same handler the store button's own
        // listener uses.
        libraryController.onClick(view);
    }

    @Override
    public final void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        // When DeviceUtils.isEmui returns true, the system UI visibility flags are set on the
        // decor view on every resume, not only the first.
        if (DeviceUtils.isEmui()) {
            decorView.setSystemUiVisibility(1792);
        }
    }

    /**
     * Works only on API 26 and above, and only when the shortcut manager exists and the launcher
     * supports pinning; in any other case nothing changes, including the stored counter.
     */
    public final void refreshQuickNoteShortcut() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 26) {
            ShortcutManager manager = shortcutManager;
            if (manager != null && manager.isRequestPinShortcutSupported()) {
                // Built with only the id, which refers to the quick_note shortcut published in
                // onCreate.
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, "quick_note").build();
                Intent intent = shortcutManager.createShortcutResultIntent(shortcutInfo);
                Context context = this;
                int requestCode = 0;

                PendingIntent pendingIntent2;
                // From API 31 a PendingIntent needs an explicit mutability flag, so the immutable
                // flag is used there and FLAG_UPDATE_CURRENT on older versions.
                if (sdkVersion >= 31) {
                    pendingIntent2 = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent2 = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                shortcutManager.requestPinShortcut(shortcutInfo, pendingIntent2.getIntentSender());
                // The counter is set to -1 as soon as the pin request is sent, whether or not the
                // user accepts it.
                prefsManager.prefs().edit().putInt("shortcut_count_key", -1).apply();
            }
        }
    }

    /**
     * The debug settings activity is looked up by name at runtime; if Class.forName throws
     * ClassNotFoundException, the method ends without starting anything.
     */
    public void showDebugPreferences(View view) {
        try {
            Class debugClass = Class.forName("com.renreria.bamboopapertab.DebugSettingsActivity");
            startActivity(new Intent(this, debugClass));
        } catch (ClassNotFoundException e) {
        }
    }
}
