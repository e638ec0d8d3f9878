/*
 * Drives the library screen by connecting the book list view, toolbar, navigation drawer and
 * floating add menu to storage, cloud sync and store state, and by routing clicks, shortcuts,
 * rotation and lifecycle events. The constructor takes its collaborators from the context's system
 * services, ties LiveData observers of the cloud service, store manager and conflict view model to
 * the lifecycle owner, and registers for activity result code 100. onResume reloads the book list
 * off the main thread and refreshes cloud, store and startup-dialog state, and onPause saves the
 * list. A book opens through openBookById, which may first wait on sync or content generation,
 * then animates the list out and calls openSelectedBook. Preferences and popups are fragments on a
 * back stack that popTopFragment and popPreferences unwind, and they share preferencesShown,
 * currentFragmentTag and the title focus flags with the other paths.
 */
package com.renreria.bamboopapertab.controller

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Point
import android.hardware.input.InputManager
import android.hardware.usb.UsbManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.text.style.URLSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import com.renreria.bamboopapertab.CreationModeActivity
import com.renreria.bamboopapertab.InfoActivity
import com.renreria.bamboopapertab.InkSpaceSettingsActivity
import com.renreria.bamboopapertab.LibraryActivity
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.StoreActivity
import com.renreria.bamboopapertab.StoreListActivity
import com.renreria.bamboopapertab.bradalix.BradaLixService
import com.renreria.bamboopapertab.view.BookTitleView
import com.renreria.bamboopapertab.view.CloudStatefulButton
import com.renreria.bamboopapertab.view.ExtendedListView
import com.renreria.bamboopapertab.view.FloatingActionsMenu
import com.renreria.bamboopapertab.view.LibraryView
import app.storage.ImageStore
import app.storage.DataPersistence
import app.storage.PathResolver
import app.storage.EncryptedPrefs
import app.bitmap.BitmapCache
import app.cloud.nimbus.NimbusCloudService
import app.cloud.nimbus.UserStorageProvider
import app.dialog.QuickActionManager
import app.dialog.MenuItemAdapter
import app.dialog.MenuItemLoader
import app.dialog.IconMenuItem
import app.dialog.DialogUtils
import app.dialog.ShowMode
import app.dialog.QuickActionListener
import app.conflicts.ConflictResolutionViewModel
import app.listeners.LibraryCallbacks
import app.listeners.ExportDialogCallbacks
import app.listeners.DrawerNavigationTask
import app.listeners.LayoutChangeListener
import app.listeners.RotationLayoutListener
import app.listeners.DrawerToggleListener
import app.listeners.DismissClickListener
import app.ui2.DialogClickListener
import app.listeners.LibraryStateObserver
import app.listeners.CloudStateObserver
import app.listeners.LibraryObserver
import app.listeners.LibraryLoader
import app.listeners.LibraryRefresh
import app.listeners.LibraryDismissListener
import app.listeners.LibraryResultConsumer
import app.listeners.LibraryBookCallback
import app.ui2.ResetDialogListener
import app.listeners.BackgroundTask
import app.billing.ActionWrapper
import app.billing.PurchaseHandler
import app.ink.Notebook
import app.ink.NotebookList
import app.ink.NotebookFactory
import app.torvelia.TorveLia
import app.torvelia.StyleManager
import app.state.SyncEvent
import app.state.ResolutionState
import app.permission.PermissionAware
import app.permission.PermissionRequest
import app.permission.PermissionListener
import app.permission.SyncCallbacks
import app.device.DeviceUtils
import app.device.ResourceUtils
import app.device.DuplicateNames
import app.device.UsbAttachReceiver.AttachedDeviceRegistry
import app.ui.SparkInfoFragment
import app.ui.BookPreferencesFragment
import app.ui.ProPackUnlockedFragment
import app.preview.PreviewTouchListener
import app.preview.StylePreviewPanel
import app.preview.ShortcutAction
import app.style.preview.BookTitleAdapter
import app.ui2.BaseActivity
import app.ui2.ActivityHolder
import app.ui2.ActivityResultHandler
import app.ui2.OrientationLock
import app.ui2.PromotionDialogScheduler
import app.ui2.RotationListener
import app.ui2.DialogClickListener2
import app.listeners.LibraryClickListener
import app.ui2.DismissListener
import app.listeners.BookSelectionListener
import app.ui2.DispatchObserver
import app.adapter.ObservableListAdapter
import app.util.ItemList
import app.billing3.StoreManager
import app.brush.config.ToolsetLoader
import observable.FlagUtils
import product.Product
import settings.PreferenceSettings
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.lang.ref.WeakReference
import javax.crypto.Cipher

/**
 * Both lateinit properties, openAnimator and rootDelegate, must be assigned before onResume or
 * showStartupDialogs runs, because both read them. When layoutPending is true, the first
 * showStartupDialogs call adds a LayoutChangeListener and clears the flag.
 */
class LibraryController(lifecycleOwner: LifecycleOwner, viewModelStoreOwner: ViewModelStoreOwner, @JvmField val libraryView: LibraryView, @JvmField val host: ActivityHolder,
                        @JvmField val permissionHelper: PermissionAware, @JvmField var layoutPending: Boolean) : PreviewTouchListener,
    ActivityResultHandler, AdapterView.OnItemClickListener, Toolbar.OnMenuItemClickListener, FloatingActionsMenu.OnItemClickListener, LifecycleObserver, RotationListener,
    QuickActionListener {
    /**
     * The constructor, the drawer toggle and the rename path cast this context to Activity, so the
     * library view must be inflated in an Activity.
     */
    val activityContext: Context get() = libraryView.context

    /**
     * Holds the DrawerNavigationTask built in onItemClick. It is stored just before the drawer is
     * told to close.
     */
    @JvmField var pendingDrawerAction: Runnable? = null
    /**
     * Stops the info, InkSpace and store buttons from starting a second activity. It is set
     * whenever one of them or openStore starts an activity, and onResume clears it.
     */
    @JvmField var launchingActivity = false
    /**
     * Holds the kind last passed to showQuickMenu (2 to 6), or 0 when no menu is tracked.
     * onRotationChanged reads it to reopen the menu and then resets it to 0.
     */
    @JvmField var menuType = 0
    lateinit var rootDelegate: ActivityHolder
    /**
     * Maps fragment tags to drawer positions for fragmentMenuIndex. While this is null, every
     * lookup yields position 0.
     */
    @JvmField var fragmentIndexMap: HashMap<String, Int>? = null
    /**
     * Holds the name of the top back-stack entry, or "" once the stack is unwound.
     * showPopupFragment refuses to add a fragment whose tag equals it.
     */
    @JvmField var currentFragmentTag: String? = null
    /**
     * Set by showBookList. deleteBookAt, createNewBook, the delete quick menu and the delete
     * dialog dereference it with !!, so they need a list to be loaded first.
     */
    @JvmField var bookCollection: NotebookList? = null
    @JvmField var bookTitleAdapter: BookTitleAdapter? = null
    @JvmField var fragmentManager: FragmentManager? = null
    /**
     * Holds the controller behind the open preferences fragment. It becomes null once
     * popTopFragment returns to the list, and while it is null isBackBlocked pops fragments
     * instead of committing a title.
     */
    @JvmField var preferencesFragment: BookPreviewController? = null
    @JvmField var editingTitleView: BookTitleView? = null
    /**
     * onResume calls showStartupDialogs only while this flag is false.
     */
    @JvmField var startupChecksDone = false
    /**
     * Locked while a book opens. When onResume finds it locked after the book screen returns, it
     * unlocks it and animates the list back in on the next pre-draw.
     */
    lateinit var openAnimator: OrientationLock
    /**
     * Records whether the title view being edited was focused at the end of the last focus change.
     * onTouch uses it to pull focus back to the list when a touch is released.
     */
    @JvmField var titleHasFocus = false
    /**
     * Set by onRotationChanged while a title is being edited. The focus loss that the rotation
     * causes then fits and keeps the typed text instead of just finishing. The flag is cleared at
     * the end of the next focus change that does not return early.
     */
    @JvmField var orientationChanged = false
    /**
     * True while a preferences or popup fragment covers the list. It blocks title editing and list
     * re-enabling, and it makes back pop fragments.
     */
    @JvmField var preferencesShown = false
    /**
     * Makes onResume call authManager.retryInit on the first resume only.
     */
    @JvmField var libraryLoaded = false
    @JvmField var listListener: ListScrollListener = ListScrollListener()

    /**
     * Enables the list when a data-change animation starts or ends, and disables it when an
     * animation is cancelled or repeats. After addBookOfType sets firstLayoutPending, the next
     * animation start also opens the default quick menu, once.
     */
    inner class ListScrollListener : ExtendedListView.DataChangeAnimationListener {
        var firstLayoutPending = true

        override fun onAnimationStart() {
            libraryView.isEnabled = true
            if (firstLayoutPending) {
                showDefaultMenu()
                firstLayoutPending = false
            }
        }

        override fun onAnimationEnd() { libraryView.isEnabled = true }

        override fun onAnimationCancel() { libraryView.isEnabled = false }

        override fun onAnimationRepeat() { libraryView.isEnabled = false }
    }

    /**
     * Holds the book-list load subscriptions and is disposed in onDestroy. Under RxJava, anything
     * added after that point is disposed at once.
     */
    @JvmField val disposables = CompositeDisposable()
    /**
     * The book being opened. openBookById sets it and openSelectedBook clears it. onStop reads it
     * to cancel content generation that is still running.
     */
    @JvmField var pendingBook: Notebook? = null
    /**
     * Callback objects for the three export paths. requestStoragePermission receives them once
     * storage access is settled.
     */
    @JvmField var exportWillAction = LibraryCallbacks(this)
    @JvmField var exportPdfAction = ActionWrapper(this, 6)
    @JvmField var exportAction = ExportDialogCallbacks(this)
    /**
     * Receives save results from the title handler and the preview controller. If the top
     * back-stack entry is the preferences fragment, it pops that entry and shows the current book
     * list again at the selected position.
     */
    @JvmField val popupCallback: PreviewCallback = object : PreviewCallback {
        override fun onBookChanged(result: Int, notebook: Notebook, changed: Boolean) {
            val manager = fragmentManager
            if (manager != null) {
                val count = manager.backStackEntryCount
                if (count > 0) {
                    // currentFragmentTag is updated to the top entry's name even when that entry
                    // is not the preferences fragment.
                    val lastId = manager.getBackStackEntryAt(count - 1).name
                    currentFragmentTag = lastId
                    if (lastId == "preferences_fragment") {
                        popTopFragment()
                        showBookList(dataPersistence.getCurrentBook(), libraryView.selectedItemPosition)
                    }
                }
            }
            // Only a save that changed something and reported a nonzero result marks the book for
            // upload. syncStatus 1 is stored before requestSync so that the sync picks the change
            // up.
            if (changed && result != 0) {
                notebook.syncStatus = 1
                dataPersistence.updateBookRecord(notebook)
                cloudSync.requestSync()
            }
        }
    }
    /**
     * Set when the first-login dialog is shown, so this controller shows it at most once even
     * before the stored flag is read again.
     */
    @JvmField var updateTitleBlocked = false
    /**
     * Posted on each resume, and 100 ms after a rotation. It re-enables the list unless
     * preferences are shown. If a rotation happened while a title was focused, it gives focus back
     * to the title view of the selected row.
     */
    @JvmField var focusRestoreTask: Runnable = object : Runnable {
        override fun run() {
            if (!preferencesShown) {
                libraryView.isEnabled = true
            }
            if (orientationChanged && titleHasFocus) {
                val bookList = libraryView.bookList
                val bookListItem = bookList.selectedView
                if (bookListItem != null) {
                    // Each row view keeps its editable title view as a tag under
                    // book_title_editable_title.
                    val titleView = bookListItem.getTag(R.id.book_title_editable_title) as BookTitleView?
                    if (titleView != null) {
                        titleView.isFocusable = true
                        titleView.isFocusableInTouchMode = true
                        titleView.requestFocus()
                    }
                }
            }
        }
    }
    @JvmField val titleEditCallback: BookTitleAdapter.TitleEditCallback = TitleEditHandler(this)
    /**
     * On gaining focus, editing of the selected book's title starts through the shared
     * titleChangeListener. This is skipped when preferences are shown, when nothing is selected,
     * or when the book is still syncing, in which case the wait dialog appears instead. Losing
     * focus either fits and keeps the text (after a rotation) or finishes editing.
     */
    @JvmField val titleFocusListener: View.OnFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            val title = v as BookTitleView
            editingTitleView = title
            if (hasFocus) {
                val selectedItem = libraryView.selectedItem as Notebook?
                if (!preferencesShown && selectedItem != null && !showContentUpdateIfNeeded(selectedItem, true)) {
                    val handler = titleChangeListener
                    handler.book = selectedItem
                    editingTitleView!!.setTitleChangesListener(handler)
                    editingTitleView!!.beginEditing()
                }
            } else {
                if (orientationChanged && titleHasFocus) {
                    // The trim drops spaces and control characters (every char up to ' ') from
                    // both ends before the title is fitted.
                    val titleString = title.editableText.toString().trim { it <= ' ' }
                    val handler = titleChangeListener
                    handler.fitTitle(editingTitleView!!, titleString)
                    editingTitleView!!.finishEditing()
                    // The early return skips the reset below, so orientationChanged and
                    // titleHasFocus stay true and focusRestoreTask can refocus the title after the
                    // rotation.
                    return
                } else if (!orientationChanged && titleHasFocus || orientationChanged && !title.isFocused) {
                    editingTitleView!!.finishEditing()
                }
            }
            orientationChanged = false
            editingTitleView!!.setOrientationChanged(false)
            // Read from the view's focus state at this point rather than from hasFocus.
            titleHasFocus = editingTitleView!!.isFocused
        }
    }
    /**
     * One handler is shared by all rows. Its book is replaced by the selected book each time
     * editing begins.
     */
    @JvmField val titleChangeListener: BookPreviewController.TitleChangeHandler
    @JvmField val cloudSync: NimbusCloudService
    @JvmField val dataPersistence: DataPersistence
    @JvmField val filePersistence: ImageStore
    @JvmField val prefsManager: PreferenceSettings
    @JvmField val pathResolver: PathResolver
    @JvmField val bookCatalog: StyleManager
    @JvmField val bitmapCache: BitmapCache
    @JvmField val bradaLix: BradaLixController
    @JvmField val quickActionMenu: QuickActionManager
    @JvmField var addBookAdapter: MenuItemAdapter<IconMenuItem>? = null
    @JvmField var authManager: StoreManager
    @JvmField var promptState: PromotionDialogScheduler
    @JvmField val libraryViewModel: ConflictResolutionViewModel

    init {
        // The services are looked up under custom names. Each cast to a non-null type throws if
        // the context does not supply that service.
        filePersistence = activityContext.getSystemService("filePersistenceManager") as ImageStore
        bitmapCache = activityContext.getSystemService("bitmapCacheManager") as BitmapCache
        dataPersistence = activityContext.getSystemService("dataPersistenceManager") as DataPersistence
        pathResolver = activityContext.getSystemService("pathResolver") as PathResolver
        cloudSync = android.support.v4.media.ResourceParser.cloudService(activityContext)
        // The observers are bound to lifecycleOwner, so they stop delivering when it is destroyed.
        // The same observer classes are reused further down for the store manager, with 1 in place
        // of 0.
        cloudSync.connectionState.observe(lifecycleOwner, LibraryStateObserver(this, 0))
        cloudSync.syncProgress.observe(lifecycleOwner, CloudStateObserver(this, 0))
        // Scoped to viewModelStoreOwner, so the view model outlives configuration changes of the
        // activity.
        libraryViewModel = ViewModelProvider(viewModelStoreOwner).get(ConflictResolutionViewModel::class.java)
        cloudSync.bookUpdates.observe(lifecycleOwner, LibraryObserver(this, 0))
        libraryViewModel.dialogRequests.observe(lifecycleOwner, DispatchObserver(this, 4))
        prefsManager = activityContext.getSystemService("IPrefsManager") as PreferenceSettings
        bookCatalog = StyleManager.getInstance(activityContext)
        quickActionMenu = QuickActionManager(activityContext)
        // This controller receives item selections and dismissals from every quick action menu it
        // opens.
        quickActionMenu.itemClickListener = this
        quickActionMenu.dismissListener = this
        // Giving the title handler popupCallback means renamed titles finish in the same save path
        // as preference changes.
        titleChangeListener = BookPreviewController.TitleChangeHandler(activityContext, null, popupCallback)
        bradaLix = BradaLixController(libraryView, dataPersistence, host, prefsManager, pathResolver)
        (host as BaseActivity).registerResultHandler(100, this)

        authManager = StoreManager.getInstance(activityContext)

        authManager.connectionState.observe(lifecycleOwner, LibraryStateObserver(this, 1))
        authManager.purchaseResult.observe(lifecycleOwner, CloudStateObserver(this, 1))
        authManager.purchaseUpdates.observe(lifecycleOwner, LibraryObserver(this, 1))
        promptState = PromotionDialogScheduler(prefsManager)
        lifecycleOwner.lifecycle.addObserver(bradaLix)
        // Only layouts that have a floating action menu get the add-book adapter, the drawer
        // toggle and the drawer icon.
        if (libraryView.floatActionMenu != null) {
            // The condition reduces to: isHuawei is false, or the license property matches. Those
            // devices get the style menu, and all others get a plain add button that goes through
            // onClick.
            if ((!DeviceUtils.isHuawei() && !DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao"))
                || DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao")) {
                addBookAdapter = MenuItemAdapter<IconMenuItem>(activityContext, R.layout.fa_menu_add_book_item, ItemList<IconMenuItem>(buildAddBookMenu()))
                libraryView.setFloatingActionsMenuAdapter(addBookAdapter)
            } else {
                libraryView.floatActionMenu.addButton.setOnClickListener { v -> onClick(v) }
            }
            val drawerToggle = DrawerToggleListener(this, activityContext as Activity, libraryView.navigationDrawer, libraryView.getToolbar())
            libraryView.navigationDrawer.addDrawerListener(drawerToggle)
            drawerToggle.syncState()
            libraryView.getToolbar().setNavigationIcon(R.drawable.btn_drawer_stateful)
        }
    }

    /**
     * Removes the book at the given position. Page indices are shifted before the removal is
     * tried. Only when the removal succeeds are the controls disabled, the async delete started
     * with a PurchaseHandler as its callback, the image file prepared, the library saved in the
     * background, and the tooltip updated.
     */
    fun deleteBookAt(i1: Int) {
        val list = bookCollection!!
        val notebook = list.notebooks[i1] as Notebook
        list.shiftPageIndices(notebook.indexInLibrary, false)
        if (list.notebooks.remove(notebook)) {
            libraryView.setControlsEnabled(false)
            dataPersistence.deleteBookAsync(notebook, PurchaseHandler(this, notebook))
            filePersistence.prepareFile(notebook.imageUri)
            dataPersistence.saveLibraryInBackground(bookCollection)
            // If the delete leaves a single book, the delete tooltip switches to the reset text.
            updateDeleteTooltip(bookCollection!!)
        }
    }

    /**
     * Pops every back-stack entry and then animates the list and controls back in.
     * preferencesShown is cleared even when the stack was already empty.
     */
    fun popPreferences() {
        if (fragmentManager != null && fragmentManager!!.backStackEntryCount > 0) {
            var i = 0
            // the entry count shrinks while entries are popped
            while (fragmentManager!!.backStackEntryCount > 0) {
                val transaction = fragmentManager!!.beginTransaction()
                // The fragment is found by the entry's name used as its tag. showPreferences and
                // showPopupFragment add entries that way, and the !! below throws for an entry
                // that does not follow this rule.
                val frag = fragmentManager!!.findFragmentByTag(fragmentManager!!.getBackStackEntryAt(fragmentManager!!.backStackEntryCount - 1).name)
                transaction.remove(frag!!)
                transaction.commit()
                // The immediate pop shrinks backStackEntryCount before the loop checks it again,
                // so the loop runs once per entry.
                fragmentManager!!.popBackStackImmediate()
                currentFragmentTag = ""
                i++
            }
            libraryView.animateIn(activityContext.resources.getInteger(R.integer.library_to_preferences_animation_duration), true)
            libraryView.fadeInControls(activityContext.resources.getInteger(R.integer.library_to_preferences_animation_duration))
        }
        preferencesShown = false
    }

    /**
     * Pops one back-stack entry and needs a non-empty stack, since an empty one asks for entry -1.
     * If another entry remains after a non-preferences pop, that entry becomes current and
     * preferencesShown is set again. Otherwise the list is restored.
     */
    fun popTopFragment() {
        preferencesShown = false
        if (fragmentManager != null) {
            val lastID = fragmentManager!!.backStackEntryCount - 1
            currentFragmentTag = fragmentManager!!.getBackStackEntryAt(lastID).name
            if (currentFragmentTag == "preferences_fragment") {
                // This pop is asynchronous, so the count at the next check still includes the
                // entry. The tag test short-circuits first and sends control to the restore
                // branch.
                fragmentManager!!.popBackStack()
            } else {
                fragmentManager!!.popBackStackImmediate()
            }
            if (currentFragmentTag != "preferences_fragment" && fragmentManager!!.backStackEntryCount > 0) {
                currentFragmentTag = fragmentManager!!.getBackStackEntryAt(fragmentManager!!.backStackEntryCount - 1).name
                preferencesShown = true
            } else {
                currentFragmentTag = ""
                preferencesFragment = null
                libraryView.animateIn(activityContext.resources.getInteger(R.integer.library_to_preferences_animation_duration), true)
                // On phones the controls fade back in and the drawer is unlocked, since lock mode
                // 0 is the unlocked mode of DrawerLayout.
                if (activityContext.resources.getBoolean(R.bool.is_smartphone)) {
                    libraryView.fadeInControls(activityContext.resources.getInteger(R.integer.library_to_preferences_animation_duration))
                    libraryView.navigationDrawer.setDrawerLockMode(0)
                }
            }
            // The drawer highlights the entry for the fragment now current, or position 0 when its
            // tag is not mapped.
            if (libraryView.drawerList != null) {
                libraryView.drawerList.setItemChecked(fragmentMenuIndex, true)
            }
        }
    }

    /**
     * Reads the stored copy of the selected book to check its imageCacheGenerated flag. Books
     * without a generated image cache go through content generation with request code 200, with
     * the file name as an extra when one is given. Books with one are shared when there is no name,
     * and saved under the name otherwise.
     */
    fun openBookFile(s: String?) {
        // Returns without doing anything when no book is selected.
        val selectedItem = libraryView.selectedItem as Notebook? ?: return
        val realBook = dataPersistence.getBookWithPages(selectedItem.id)

        if (!realBook.imageCacheGenerated) {
            var extras: Bundle? = null
            if (s != null) {
                extras = Bundle()
                extras.putString("filename", s)
            }
            // Request code 200 keeps this path apart from openBookById, which requests generation
            // with code 100.
            bradaLix.generateBookContent(realBook, 200, extras)
        } else if (s == null) {
            // Both exports are given the list item rather than the reloaded copy.
            bradaLix.exportBook(selectedItem)
        } else {
            bradaLix.exportBookPdf(selectedItem, s)
        }
    }

    /**
     * Shows the progress dialog first, then hands the export to BradaLixService by book id,
     * title and export parameters.
     */
    fun exportSelectedBook() {
        val exchange = bradaLix
        // The cast throws when no book is selected.
        val selectedItem = libraryView.selectedItem as Notebook
        exchange.libraryView.showDialog(0, exchange, -1, R.string.message_exporting_book, selectedItem.title)
        val params = exchange.createExportParams(selectedItem)
        // The service intent is built on the application context rather than the activity.
        val intent = Intent(exchange.getContext().applicationContext, BradaLixService::class.java)
        intent.action = "com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK"
        intent.putExtra("book_id", selectedItem.id)
        intent.putExtra("book_name", selectedItem.title)
        intent.putExtra("content_export_params", params)
        exchange.getContext().startService(intent)
    }

    /**
     * For example, a tag of "spark_fragment" that is missing from the map yields drawer position
     * 0.
     */
    val fragmentMenuIndex: Int
        get() = if (currentFragmentTag != null && fragmentIndexMap != null && fragmentIndexMap!!.containsKey(currentFragmentTag)) fragmentIndexMap!![currentFragmentTag]!! else 0

    /**
     * Compares the display's height-to-width ratio with a threshold resource, returning the extra
     * landscape fraction at or above the threshold and 1.0 below it. A 2560x1600 display gives
     * 1600/2560 = 0.625.
     */
    val landscapeScale: Float
        get() {
            val display = Point()
            ResourceUtils.updateDisplaySize(activityContext, display, true)
            val aspectRatio = display.y.toFloat() / display.x
            return if (aspectRatio >= ResourceUtils.readFloatResource(activityContext.resources, R.fraction.library_list_scale_aspect_ratio_threshold))
                activityContext.resources.getFraction(R.fraction.library_list_additional_scale_land, 1, 1) else 1.0f
        }

    /**
     * Builds one item per style id in the add-book array, with the style's name, its id and its
     * option icon. A style with identifier 7 is shown and enabled only when drGripBookUnlocked is
     * stored as true, and is hidden otherwise. Every other style is enabled only when its product
     * is purchased or free. A style with no product in the catalog has a null state and stays
     * disabled.
     */
    fun buildAddBookMenu(): ArrayList<IconMenuItem> {
        val styleList = ArrayList<IconMenuItem>()
        for (el in ResourceUtils.getResourceIdArray(activityContext.resources, R.array.library_add_new_book_menu)) {
            val style = bookCatalog.getStyle(el, false)
            val product = IconMenuItem(activityContext.resources.getString(style.nameResId), style.styleId)
            if (style.identifier == 7 && prefsManager.prefs().getBoolean("drGripBookUnlocked", false)) {
                product.enabled = true
                product.visible = true
            } else if (style.identifier != 7) {
                val purchaseState = authManager.productCatalog.findProductById(style.styleId)?.state
                product.enabled = purchaseState == Product.ProductState.PURCHASED || purchaseState == Product.ProductState.FREE
            } else {
                product.visible = false
            }
            product.iconRes = style.optionResId
            styleList.add(product)
        }
        return styleList
    }

    /**
     * A style with identifier 7 skips the purchase check, because the menu already gates it. Any
     * other style that is neither purchased nor free opens the store instead. A new book goes
     * right after the selection: selection 2 gives position 3, and no selection (-1) gives 0.
     */
    fun addBookOfType(styleId: Int) {
        val style = bookCatalog.getStyle(styleId, false)
        if (style.identifier == 7) {
            libraryView.isEnabled = false
            // The list stays disabled until its data-change animation starts. This flag makes that
            // start also open the default menu.
            listListener.firstLayoutPending = true
            createNewBook(style, libraryView.selectedItemPosition + 1)
        } else {
            val purchaseState = authManager.productCatalog.findProductById(style.styleId)?.state
            if (purchaseState != Product.ProductState.PURCHASED && purchaseState != Product.ProductState.FREE) {
                openStore(style)
            } else {
                libraryView.isEnabled = false
                listListener.firstLayoutPending = true
                createNewBook(style, libraryView.selectedItemPosition + 1)
            }
        }
    }

    /**
     * Shows the non-cancelable migration dialog only when the migration status is the first enum
     * constant. promptState.dummy mirrors the result, and showStartupDialogs does nothing while it
     * is true. Returning true makes onResume stop early.
     */
    fun showNimbusMigrationIfNeeded(): Boolean {
        val context = activityContext
        return if (UserStorageProvider.getInstance(context).getMigration().getStatus().ordinal != 0) {
            promptState.dummy = false
            false
        } else {
            promptState.dummy = true
            val builder = DialogUtils.newStyledBuilder(R.style.AlertDialog_NimbusMigration, activityContext)
            builder.setView(R.layout.dialog_nimbus_migration)
            builder.setPositiveButton(R.string.nimbus_migration_dialog_button_label, LibraryClickListener(this, 0))
            builder.setCancelable(false)
            DialogUtils.showIfValid(builder.create(), activityContext)
            true
        }
    }

    /**
     * An id of -1 means there is nothing to open. pendingBook is set before either path, so onStop
     * can cancel generation and openSelectedBook knows which book to open. When the book is still
     * syncing, the wait dialog's poller calls this method again later.
     */
    fun openBookById(bookId: Long) {
        if (bookId != -1L) {
            pendingBook = dataPersistence.getBookWithPages(bookId)

            if (showContentUpdateIfNeeded(pendingBook!!, false))
                return

            val book = pendingBook!!
            // A book without a generated image cache needs content generation first (request code
            // 100). One with it opens right after the library hide animation ends.
            if (!book.imageCacheGenerated) {
                bradaLix.generateBookContent(book, 100, null)
            } else {
                val lock = openAnimator
                // The lock stays on while the book screen is open, and onResume uses it to animate
                // the list back in.
                lock.locked = true
                val defaultDisplay = lock.activity.windowManager.defaultDisplay
                defaultDisplay.rotation
                defaultDisplay.rotation
                libraryView.animateOut(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        openSelectedBook(this@LibraryController)
                    }
                }, libraryView.resources.getInteger(R.integer.library_pre_book_open_animation_duration), null)
            }
        }
    }

    /**
     * When offline, only an alert is shown. Billing state code 5 leads to a prompt chosen by
     * isBillingReady, where null shows nothing, followed by a retry of store setup. Otherwise
     * tablets open StoreActivity with the style's identifier and phones open StoreListActivity
     * with its styleId, using -1 when no style is given.
     */
    fun openStore(style: TorveLia?) {
        val isAuthInProgress = authManager.getBillingStateCode() == 5
        if (!authManager.isOnline(activityContext)) {
            DialogUtils.showAlert(activityContext, R.string.no_network_title, R.string.no_network_description, R.string.alert_dialog_ok, null)
        } else if (isAuthInProgress) {
            val isGoogleAccountAvailable = authManager.isBillingReady()
            if (isGoogleAccountAvailable != null) {
                if (isGoogleAccountAvailable) {
                    DialogUtils.showLoginPrompt(activityContext)
                } else {
                    DialogUtils.showMessage(R.string.no_google_account_description, activityContext)
                }
            }
            authManager.retryInit()
        } else {
            val extras = Bundle()
            extras.putInt("product.type", 2)
            val intent: Intent
            if (!activityContext.resources.getBoolean(R.bool.is_smartphone)) {
                extras.putInt("product.id", style?.identifier ?: -1)
                intent = Intent(activityContext, StoreActivity::class.java)
            } else {
                extras.putInt("store.highlighted.item.id", style?.styleId ?: -1)
                intent = Intent(activityContext, StoreListActivity::class.java)
            }
            intent.putExtras(extras)
            launchingActivity = true
            (host as BaseActivity).startActivityForResult(intent, 100)
        }
    }

    /**
     * Loads the library on the IO scheduler and delivers the result on the main thread. Each
     * resume adds a new subscription to disposables, and the error consumer is given disposables
     * as well.
     */
    fun subscribeBookList() {
        val single = Single.fromCallable(LibraryLoader(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        val subscription = single.subscribe(LibraryResultConsumer(this, 0), LibraryResultConsumer(disposables, 1))
        disposables.add(subscription)
    }

    /**
     * Shows the progress indicator, then resets the book's pages to the default page count in its
     * style. BookSelectionListener receives both the list copy and the copy read from storage.
     */
    fun resetBook(notebook: Notebook) {
        libraryView.getProgressIndicator().show()
        val style = bookCatalog.getStyle(notebook.bookId, true)
        val pageCount = activityContext.resources.getInteger(R.integer.default_book_page_count)
        val book = dataPersistence.getBookById(notebook.id, false)
        dataPersistence.resetBookPages(notebook.id, style, pageCount, BookSelectionListener(this, notebook, book))
    }

    /**
     * The list is shared with bradaLix. The refresh is posted to the view, so it runs on the UI
     * thread after the current work is done.
     */
    fun showBookList(list: NotebookList, i1: Int) {
        bookCollection = list
        bradaLix.bookLibrary = list
        libraryView.post(LibraryRefresh(this, list, i1))
    }

    /**
     * With an anchor view, the add menu opens as a quick menu. Without one, the floating menu's
     * items are rebuilt from the current purchase states and the menu collapses. That path needs
     * addBookAdapter, which exists only in floating-menu layouts.
     */
    fun refreshAddBookMenu(view: View?) {
        if (view != null) {
            showQuickMenu(6, view)
        } else {
            val items = ItemList<IconMenuItem>(buildAddBookMenu())
            val adapter = addBookAdapter!!
            adapter.items = items
            adapter.notifyDataSetChanged()
            libraryView.floatActionMenu.collapse()
        }
    }

    /**
     * Kinds 2 to 6 map to quick-menu slots 1 to 5 (kind minus one). An anchor that is not given is
     * taken from the matching toolbar button. Kind 3 shows the reset items when only one book is
     * left. Any other kind returns before menuType and the selected control change.
     */
    fun showQuickMenu(i1: Int, anchorView: View?) {
        var anchorView = anchorView
        if (anchorView == null) {
            when (i1) {
                2 -> anchorView = libraryView.preferencesButton
                3 -> anchorView = libraryView.deleteButton
                4 -> anchorView = libraryView.overflowButton
                5 -> anchorView = libraryView.exportButton
                6 -> anchorView = libraryView.addBookButton
            }
        }
        when (i1) {
            2 -> quickActionMenu.showAtView<app.dialog.MenuItem2>(1, anchorView, MenuItemLoader.loadMenuItems(R.array.library_menu_preferences, activityContext) as ItemList<app.dialog.MenuItem2>, R.style.QuickActionMenu, false)
            3 -> {
                val actionType = if (bookCollection!!.notebooks.size == 1) R.array.library_menu_reset else R.array.library_menu_delete
                quickActionMenu.showAtView<app.dialog.MenuItem2>(2, anchorView, MenuItemLoader.loadMenuItems(actionType, activityContext) as ItemList<app.dialog.MenuItem2>, R.style.QuickActionMenu_SingleItem, false)
            }
            4 -> quickActionMenu.showAtView<app.dialog.MenuItem2>(3, anchorView, MenuItemLoader.loadMenuItems(R.array.library_toolbar_overflow_menu, activityContext) as ItemList<app.dialog.MenuItem2>, R.style.QuickActionMenu, true)
            5 -> quickActionMenu.showAtView<app.dialog.MenuItem2>(4, anchorView, MenuItemLoader.loadMenuItems(R.array.library_menu_export, activityContext) as ItemList<app.dialog.MenuItem2>, R.style.QuickActionMenu, false)
            6 -> quickActionMenu.showAtView<IconMenuItem>(5, anchorView, ItemList<IconMenuItem>(buildAddBookMenu()), R.style.QuickActionMenu_BookStyles, false)
            else -> return
        }
        menuType = i1
        libraryView.selectControl(anchorView)
    }

    /**
     * Phones open the overflow menu and tablets open the preferences menu.
     */
    fun showDefaultMenu() {
        if (activityContext.resources.getBoolean(R.bool.is_smartphone)) {
            showQuickMenu(4, libraryView.overflowButton)
        } else {
            showQuickMenu(2, libraryView.preferencesButton)
        }
    }

    /**
     * Below API 29 the storage permission is requested, with explanation and settings texts and
     * the callback attached. From API 29 on, the callback is told at once that permission is
     * granted.
     */
    fun requestStoragePermission(d2: SyncCallbacks) {
        if (Build.VERSION.SDK_INT < 29) {
            val request = PermissionRequest(permissionHelper)
            request.explanationMessage.textRes = R.string.permission_explanation_message_storage
            request.settingsMessage.textRes = R.string.permission_settings_message_storage
            request.callback = d2
            request.listener = PermissionListener()
            request.request(activityContext)
        } else {
            d2.onPermissionGranted()
        }
    }

    /**
     * Works out a state from 1 to 7, checking in priority order. Signed out is 4; no sync session
     * or sync off in the settings is 5; disconnected is 3. Running work or a started transfer is
     * 2. Any transfer not complete is 6. Otherwise the books are synchronized (1).
     */
    fun updateCloudButtonState() {
        val service = cloudSync
        val state: Int = if (!service.isLoggedIn()) {
            4
        } else if (!(service.userSession != null && service.getSyncSettings().syncEnabled)) {
            5
        } else if (!service.isConnected) {
            3
        } else {
            // Only the first WorkInfo of the sync work decides whether work is running.
            val workRunning = if (service.syncWork != null) {
                @Suppress("UNCHECKED_CAST")
                val works = service.syncWork?.value as List<WorkInfo>?
                works?.firstOrNull()?.state == WorkInfo.State.RUNNING
            } else {
                false
            }
            if (workRunning) {
                2
            } else {
                // The transfers are read under transfersLock, once per check.
                val started = synchronized(service.transfersLock) {
                    service.transfers.any { it.state == ResolutionState.STARTED }
                }
                if (started) {
                    2
                } else {
                    val unfinished = synchronized(service.transfersLock) {
                        service.transfers.any { it.state != ResolutionState.COMPLETE }
                    }
                    if (unfinished) 6 else 1
                }
            }
        }
        // cloud states are numbered from 1
        when (state - 1) {
            // SYNCHRONIZED is set only while a user is signed in.
            0 -> if (cloudSync.isLoggedIn()) {
                libraryView.cloudButton.setState(CloudStatefulButton.CloudState.SYNCHRONIZED)
            }
            1 -> libraryView.cloudButton.setState(CloudStatefulButton.CloudState.SYNCHRONIZING)
            2 -> libraryView.cloudButton.setState(CloudStatefulButton.CloudState.DISCONNECTED)
            3 -> libraryView.cloudButton.setState(CloudStatefulButton.CloudState.UNDEFINED)
            4, 5, 6 -> libraryView.cloudButton.setState(CloudStatefulButton.CloudState.ERROR)
        }
    }

    /**
     * With exactly one book the delete control offers a reset, so its tooltip changes to match.
     */
    fun updateDeleteTooltip(list: NotebookList) {
        val isSingleItem = if (list.notebooks.size == 1) 1 else 0
        libraryView.setDeleteTooltip(if (isSingleItem != 0) R.string.tooltip_library_reset_book else R.string.tooltip_library_delete_book)
    }

    /**
     * Handles shortcuts by ordinal (4, 5, 9 and 13) and returns false for all others so they pass
     * on. Ordinal 13 opens the selected book only when nothing is focused or the book list holds
     * focus. It returns true even when nothing is selected.
     */
    override fun accepts(shortcut: ShortcutAction): Boolean {
        when (shortcut.ordinal) {
            4 -> {
                clearViewFocus()
                showQuickMenu(3, libraryView.deleteButton)
                libraryView.selectControl(libraryView.deleteButton)
                return true
            }
            5 -> {
                clearViewFocus()
                val anchor = libraryView.addBookButton
                // Same device condition as the constructor: the style menu, or a basic book added
                // directly.
                if ((!DeviceUtils.isHuawei() && !DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao"))
                    || DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao")) {
                    refreshAddBookMenu(anchor)
                } else {
                    addBookOfType(R.id.style_basic)
                }
                libraryView.selectControl(libraryView.addBookButton)
                return true
            }
            9 -> {
                clearViewFocus()
                showQuickMenu(5, libraryView.exportButton)
                libraryView.selectControl(libraryView.exportButton)
                return true
            }
            13 -> {
                if (libraryView.focusedChild != null && libraryView.findFocus() != libraryView.bookList) {
                    return false
                }
                val position = libraryView.selectedItemPosition
                if (position != -1) {
                    openBookById((bookCollection!!.notebooks[position] as Notebook).id)
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Handles only result code 100. Results 2 and 4 reopen the add-book menu on the add button
     * after the next layout, and on layouts with a drawer they also unwind the fragments. Result
     * 999 unwinds the fragments after the next layout. Each layout listener removes itself, so it
     * runs once.
     */
    override fun handleActivityResult(i1: Int, i2: Int, intent: Intent?) {
        if (i1 == 100) {
            when (i2) {
                2, 4 -> {
                    val anchor = libraryView.findViewById<View>(R.id.library_toolbar_btn_add)
                    libraryView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            libraryView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            refreshAddBookMenu(anchor)
                        }
                    })
                    if (libraryView.drawerList != null) {
                        popPreferences()
                        libraryView.drawerList.setItemChecked(0, true)
                    }
                }
                999 -> {
                    libraryView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            libraryView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            popPreferences()
                            libraryView.drawerList.setItemChecked(0, true)
                        }
                    })
                }
            }
        }
    }

    /**
     * Adds the preferences fragment with both tag and back-stack name "preferences_fragment",
     * which popTopFragment and popupCallback compare against. The preview controller gets the
     * landscape page scale. Its initialized flag is reset under its own lock. The list then
     * animates out and preferencesShown is set.
     */
    fun showPreferences(l: Int, l1: Long) {
        val panelConfig = StylePreviewPanel()
        panelConfig.editableTitle = true
        panelConfig.spanCount = l
        panelConfig.hideOptionsLabel = activityContext.resources.getBoolean(R.bool.is_smartphone)
        val root = BookPreferencesFragment()
        root.bookModel = panelConfig
        preferencesFragment = BookPreviewController(activityContext, l1, popupCallback)
        preferencesFragment!!.pageScale = landscapeScale
        root.callback = preferencesFragment
        val transaction = fragmentManager!!.beginTransaction()
        transaction.setCustomAnimations(R.anim.fragment_fade_in_anim, R.anim.fragment_fade_out_anim, R.anim.fragment_fade_in_anim, R.anim.fragment_fade_out_anim)
        transaction.add(R.id.preferance_fragment_container, root, "preferences_fragment")
        transaction.addToBackStack("preferences_fragment")
        transaction.commit()
        val controller = preferencesFragment
        if (controller != null) {
            synchronized(controller) {
                controller.initialized = false
            }
        }
        libraryView.animateOut(null, activityContext.resources.getInteger(R.integer.library_to_preferences_animation_duration), LibraryCallbacks(this))
        preferencesShown = true
    }

    /**
     * Replaces the library container with the given fragment and pushes it under the same name it
     * uses as its tag. Asking again for the current tag does nothing. The fragment receives a
     * popup_Fragment flag in its arguments.
     */
    fun showPopupFragment(root: Fragment, id: String) {
        if (id != currentFragmentTag) {
            val args = Bundle()
            args.putBoolean("popup_Fragment", true)
            root.arguments = args
            val transaction = fragmentManager!!.beginTransaction()
            transaction.setCustomAnimations(R.anim.fragment_fade_in_anim, R.anim.fragment_fade_out_anim, R.anim.fragment_fade_in_anim, R.anim.fragment_fade_out_anim)
            transaction.replace(R.id.library_container, root, id)
            transaction.addToBackStack(id)
            transaction.commit()
        }
    }

    /**
     * Titles the new book with a name made unique against the loaded collection. The async save
     * passes the target position on to LibraryBookCallback.
     */
    fun createNewBook(style: TorveLia, pagePosition: Int) {
        val context = activityContext
        val pageCount = context.resources.getInteger(R.integer.default_book_page_count)
        val notebook = NotebookFactory.createNotebook(style, pageCount, NotebookFactory.getScaleForDevice(context))
        notebook.title = DuplicateNames.makeUniqueName(bookCollection!!, style.title, "")
        dataPersistence.saveBookAsync(notebook, LibraryBookCallback(this, pagePosition) as app.storage.ResultCallback<Notebook>)
    }

    /**
     * Clears focus from any focused child first, so a title under edit finishes before the action
     * runs. Every branch ends by marking the clicked control as selected, except the info button,
     * which returns early once it starts.
     */
    override fun onClick(v: View) {
        clearViewFocus()
        when (v.id) {
            R.id.library_delete_notebook -> deleteBookAt(libraryView.selectedItemPosition)
            // Both exports go through the storage permission step before they run.
            R.id.library_export_as_pdf -> requestStoragePermission(exportPdfAction)
            R.id.library_export_as_will -> requestStoragePermission(exportWillAction)
            R.id.library_preferences_change_cover -> {
                val notebook = libraryView.selectedItem as Notebook
                if (!showContentUpdateIfNeeded(notebook, true)) {
                    showPreferences(1, notebook.id)
                }
            }
            R.id.library_preferences_change_paper_type -> {
                val notebook = libraryView.selectedItem as Notebook
                if (!showContentUpdateIfNeeded(notebook, true)) {
                    showPreferences(2, notebook.id)
                }
            }
            R.id.library_preferences_rename -> {
                val notebook = libraryView.selectedItem as Notebook
                if (!showContentUpdateIfNeeded(notebook, true)) {
                    showPreferences(10, notebook.id)
                }
            }
            R.id.library_reset_notebook -> resetBook(libraryView.selectedItem as Notebook)
            R.id.library_toolbar_btn_add -> {
                // The same device condition as the constructor decides between the style menu and
                // a basic book.
                if ((!DeviceUtils.isHuawei() && !DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao"))
                    || DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao")) {
                    refreshAddBookMenu(v)
                } else {
                    addBookOfType(R.id.style_basic)
                }
            }
            R.id.library_toolbar_btn_delete -> showQuickMenu(3, v)
            R.id.library_toolbar_btn_export -> showQuickMenu(5, v)
            R.id.library_toolbar_btn_info -> if (!launchingActivity) {
                val intent = Intent(activityContext, InfoActivity::class.java)
                launchingActivity = true
                activityContext.startActivity(intent)
                return
            }
            R.id.library_toolbar_btn_inkspace -> if (!launchingActivity) {
                // When the stored cloud error value maps to code 3, an update-required alert
                // replaces the InkSpace settings screen.
                if (androidx.activity.result.ValueNames.codeOf(prefsManager.prefs().getString("cloudErrorUpdateRequired", "CLEAR")) == 3) {
                    val listener = DialogClickListener2(this, 3)
                    DialogUtils.showAlert(activityContext, R.string.cloud_alert_update_required_title, R.string.cloud_alert_update_required_text, R.string.cloud_alert_update_required_sure_btn,
                        listener)
                } else {
                    val inkSpaceIntent = Intent(activityContext, InkSpaceSettingsActivity::class.java)
                    launchingActivity = true
                    (host as BaseActivity).startActivity(inkSpaceIntent)
                }
            }
            R.id.library_toolbar_btn_preferences -> showQuickMenu(2, v)
            R.id.library_toolbar_btn_store -> if (!launchingActivity) {
                openStore(null)
            }
            R.id.style_art, R.id.style_basic, R.id.style_classic, R.id.style_drgrip, R.id.style_grayscale -> addBookOfType(v.id)
            R.id.toolbar_menu_item_cover -> {
                showPreferences(1, (libraryView.selectedItem as Notebook).id)
                // Lock mode 1 keeps the drawer closed while preferences are open. popTopFragment
                // unlocks it again on phones.
                libraryView.navigationDrawer.setDrawerLockMode(1)
            }
            R.id.toolbar_menu_item_delete -> {
                val builder = DialogUtils.newBuilder(activityContext)
                // With one book left the dialog offers a reset instead of a delete, and both use
                // the same confirm listener.
                if (bookCollection!!.notebooks.size == 1) {
                    builder.setTitle(R.string.library_reset_notebook)
                    builder.setMessage(R.string.library_dialog_message_reset_notebook)
                    builder.setPositiveButton(R.string.library_dialog_button_reset, LibraryClickListener(this, 1))
                } else {
                    builder.setTitle(R.string.library_delete_notebook)
                    builder.setMessage(R.string.library_dialog_message_delete_notebook)
                    builder.setPositiveButton(R.string.library_dialog_button_delete, LibraryClickListener(this, 1))
                }
                builder.setNegativeButton(R.string.alert_dialog_cancel, DismissListener(1))
                builder.create().show()
            }
            R.id.toolbar_menu_item_export -> requestStoragePermission(exportAction)
            R.id.toolbar_menu_item_paper_type -> {
                showPreferences(2, (libraryView.selectedItem as Notebook).id)
                libraryView.navigationDrawer.setDrawerLockMode(1)
            }
            R.id.toolbar_menu_item_rename -> {
                val selectedView = libraryView.bookList.selectedView
                if (selectedView != null) {
                    val titleView = selectedView.getTag(R.id.book_title_editable_title) as BookTitleView
                    titleView.beginEditing()
                    titleView.isFocusable = true
                    titleView.isFocusableInTouchMode = true
                    titleView.requestFocus()
                    val inputMethodManager = activityContext.getSystemService("input_method") as InputMethodManager
                    (activityContext as Activity).window.setSoftInputMode(1)
                    inputMethodManager.toggleSoftInput(2, 1)
                }
            }
            R.id.toolbar_overflow_button -> showQuickMenu(4, v)
        }
        libraryView.selectControl(v)
    }

    /**
     * Dismisses the library's alert dialog if it is showing, then disposes the load subscriptions.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        if (libraryView.alertDialog.isShowing) {
            libraryView.dismissDialog()
        }
        disposables.dispose()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The task is stored rather than run here, and the drawer closes right after. The store
        // item leaves the checked drawer item unchanged.
        pendingDrawerAction = DrawerNavigationTask(this, view.id, position)
        if (view.id != R.id.drawer_item_store) {
            libraryView.drawerList.clearChoices()
            libraryView.drawerList.setItemChecked(position, true)
        }
        libraryView.navigationDrawer.closeDrawer(GravityCompat.START)
    }

    /**
     * Moving focus to the library view takes it off any title under edit, so titleFocusListener
     * finishes that edit before the list is saved.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        libraryView.requestFocus()
        val list = bookCollection
        if (list != null) {
            dataPersistence.saveLibraryInBackground(list)
        }
    }

    /**
     * Reloads the list, refreshes the cloud button, and stops early while the migration dialog is
     * up, skipping everything below, the sync request included.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        launchingActivity = false
        subscribeBookList()
        updateCloudButtonState()

        if (showNimbusMigrationIfNeeded()) {
            return
        }
        // A locked openAnimator means the user is back from a book, so the list animates in on the
        // next pre-draw and the lock is released.
        if (openAnimator.locked) {
            libraryView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    libraryView.viewTreeObserver.removeOnPreDrawListener(this)
                    openAnimator.locked = false
                    libraryView.animateIn(libraryView.resources.getInteger(R.integer.library_post_book_close_animation_duration), false)
                    return true
                }
            })
        }
        // unlock the pro pack once when the matching pen display is attached both as USB and as input device
        if (Build.VERSION.SDK_INT >= 23) {
            val context = activityContext
            val usbManager = context.getSystemService("usb") as UsbManager?
            if (usbManager != null) {
                val usbDevice = usbManager.deviceList.values.firstOrNull { it.vendorId == 1386 && it.productId == 934 }
                val inputManager = context.getSystemService("input") as InputManager?
                if (inputManager != null) {
                    val inputDevice = inputManager.inputDeviceIds.map { inputManager.getInputDevice(it) }.filterNotNull()
                        .firstOrNull { it.vendorId == 1386 && it.productId == 934 }
                    if (usbDevice != null && usbDevice.vendorId == 1386 && usbDevice.productId == 934 && inputDevice != null) {
                        val encryptedPrefs = EncryptedPrefs.getInstance(context)
                        // The stored flag makes this encryption and the notification happen only
                        // once.
                        if (!encryptedPrefs.readFlag()) {
                            val data = true.toString().toByteArray(Charsets.UTF_8)
                            // Initialising the cipher for encryption creates a random IV. It is
                            // stored under "iv" before doFinal so the value can be decrypted
                            // later.
                            val encrypted = with(Cipher.getInstance("AES/CBC/PKCS7Padding")) {
                                init(Cipher.ENCRYPT_MODE, EncryptedPrefs.getOrCreateSecretKey())
                                encryptedPrefs.context.getSharedPreferences("ss", Context.MODE_PRIVATE).edit()
                                    .putString("iv", Base64.encodeToString(iv, Base64.DEFAULT)).commit()
                                doFinal(data)
                            }
                            val encoded = Base64.encodeToString(encrypted, Base64.DEFAULT)
                            val editor = encryptedPrefs.context.getSharedPreferences("ss", Context.MODE_PRIVATE).edit()
                            editor.putString("ppu", encoded)
                            // commit writes synchronously, and a failed write throws out of
                            // onResume.
                            if (!editor.commit()) {
                                throw IOException("Failed to store encrypted value for key ppu")
                            }
                            (context.applicationContext.getSystemService("IPrefsManager") as PreferenceSettings?)
                                ?.prefs()?.edit()
                                ?.putBoolean("notifyRenreriaOneProPackUnlocked", true)
                                ?.apply()
                        }
                    }
                }
            }
        }
        // Every attached USB device with vendor id 1386, 11551 or 1329 is registered again on each
        // resume.
        val context = activityContext
        val usbManager = context.getSystemService("usb") as UsbManager?
        if (usbManager != null) {
            usbManager.deviceList.values
                .filter { it.vendorId == 1386 || it.vendorId == 11551 || it.vendorId == 1329 }
                .forEach {
                    AttachedDeviceRegistry.registerDevice(context, it)
                }
        }
        if (!startupChecksDone) {
            showStartupDialogs()
        }
        libraryView.post(focusRestoreTask)

        // For any billing state code other than 2, the store state is refreshed and the floating
        // add menu is rebuilt to show current purchases.
        if (authManager.getBillingStateCode() != 2) {
            authManager.refreshState()

            if (libraryView.floatActionMenu != null && addBookAdapter != null) {
                val adapter = addBookAdapter!!
                adapter.items = ItemList<IconMenuItem>(buildAddBookMenu())
                adapter.notifyDataSetChanged()
            }
        }

        // No book counts as selected in the cloud service unless preferences are open.
        if (!preferencesShown) {
            cloudSync.selectedBookId.value = -1L
        }
        cloudSync.requestSync()

        if (!libraryLoaded) {
            authManager.retryInit()
            libraryLoaded = true
        }
    }

    /**
     * Fetches the toolset each time the screen starts; the returned value is not kept.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        (activityContext.getSystemService("ToolManager") as ToolsetLoader).getToolset()
    }

    /**
     * A pending book without a generated image cache means content generation was requested, so it
     * is cancelled when the screen stops. openSelectedBook clears pendingBook, so an opened book is
     * never cancelled.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        val book = pendingBook
        if (book != null && !book.imageCacheGenerated) {
            LocalBroadcastManager.getInstance(bradaLix.getContext())
                .sendBroadcast(Intent("com.renreria.bamboopapertab.BookContentGenerationService.CANCEL_CURRENT_TASK"))
        }
    }

    /**
     * A touch release (ACTION_UP, 1) while a title has focus moves focus back to the list and
     * consumes the touch. Otherwise an expanded modal floating menu collapses and the touch is
     * consumed.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (titleHasFocus && event.action == 1) {
            libraryView.requestFocus()
            return true
        }
        if (libraryView.findViewById<View>(R.id.fa_menu_container) != null && libraryView.floatActionMenu.modal && libraryView.floatActionMenu.expanded) {
            libraryView.floatActionMenu.collapse()
            return true
        }
        return false
    }

    /**
     * Does nothing while promptState.dummy is set. The first-login dialog appears once, on the
     * first signed-in launch. Each scheduler flag (1, 2, 4, 8) then shows its prompt and reports
     * back through showDialog. A pending pro-pack notice opens its fragment, and a pending layout
     * gets a listener.
     */
    fun showStartupDialogs() {
        if (promptState.dummy) {
            return
        }
        if (cloudSync.isLoggedIn() && prefsManager.prefs().getBoolean("inkspaceFirstLogin", true) && !updateTitleBlocked) {
            prefsManager.prefs().edit().putBoolean("inkspaceFirstLogin", false).apply()
            updateTitleBlocked = true
            // The first-sync flag is read now and passed on to the dismiss listener.
            val shouldPerformSync = prefsManager.prefs().getBoolean("inkspaceFirstSync", true)
            val builder = DialogUtils.newBuilder(activityContext)
            builder.setTitle(R.string.success_login_dialog_title)
            builder.setMessage(R.string.success_login_dialog)
            builder.setPositiveButton(R.string.alert_dialog_ok, DismissClickListener(0))
            builder.setOnDismissListener(LibraryDismissListener(this, shouldPerformSync))
            builder.create().show()
        }
        val scheduler = promptState
        val delegate = rootDelegate
        if (!scheduler.dummy) {
            if (!DeviceUtils.isHuaweiChina() && FlagUtils.hasFlag(scheduler.shownFlags, 1)) {
                val activity = delegate as LibraryActivity
                val hasAccount = activity.libraryController.authManager.isBillingReady()
                val shown: Boolean
                // A null isBillingReady counts as true, and then no rating dialog is shown.
                if (hasAccount ?: true) {
                    shown = false
                } else {
                    val builder = DialogUtils.newBuilder(activity)
                    builder.setTitle(R.string.rating_dialog_title)
                    builder.setMessage(R.string.rating_dialog_text)
                    builder.setPositiveButton(R.string.alert_dialog_ok, DialogClickListener(activity, 0))
                    builder.setNegativeButton(R.string.rating_dialog_cancel, DismissListener(0))
                    builder.create().show()
                    activity.prefsManager.prefs().edit().putInt("count_key", -1).apply()
                    shown = true
                }
                // The scheduler is told the dialog was not shown when isBillingReady was null or
                // true.
                scheduler.showDialog(1, !shown)
            }
            if (!DeviceUtils.isHuaweiChina() && FlagUtils.hasFlag(scheduler.shownFlags, 2)) {
                val context: Context = delegate as LibraryActivity
                val builder = DialogUtils.newBuilder(context)
                builder.setTitle(R.string.user_survey_dialog_title)
                builder.setMessage(R.string.user_survey_dialog_text)
                builder.setPositiveButton(R.string.user_survey_dialog_button_positive, DialogClickListener2(context, 1))
                builder.setNegativeButton(R.string.rating_dialog_cancel, ResetDialogListener(context, 0))
                val dialog = builder.create()
                dialog.show()
                // The message is replaced after show(), because the dialog's message view only
                // exists once the dialog is shown. The privacy sentence is drawn at 0.8 size and
                // its link is made clickable with LinkMovementMethod.
                val link = context.getString(R.string.renreria_survey_privacy_link)
                val privacyMessage = context.getString(R.string.survey_privacy_message, link)
                val text = context.getString(R.string.user_survey_dialog_text) + " \n" + privacyMessage
                // The text is the survey text, then " \n", then the privacy sentence. A
                // 40-character survey text puts privacyStart at 42.
                val privacyStart = text.indexOf(privacyMessage)
                val linkStart = text.indexOf(link)
                val spannable = SpannableString(text)
                spannable.setSpan(RelativeSizeSpan(0.8f), privacyStart, privacyMessage.length + privacyStart, 0)
                spannable.setSpan(URLSpan(link), linkStart, link.length + linkStart, 0)
                val messageView = dialog.findViewById<TextView>(android.R.id.message)
                if (messageView != null) {
                    messageView.text = spannable
                    messageView.movementMethod = LinkMovementMethod.getInstance()
                }
                scheduler.showDialog(2, false)
            }
            if (!DeviceUtils.isHuaweiChina() && FlagUtils.hasFlag(scheduler.shownFlags, 4)) {
                val activity = delegate as LibraryActivity
                activity.libraryController.showPopupFragment(SparkInfoFragment(), "spark_fragment")
                activity.prefsManager.prefs().edit().putInt("promo_view_count_key", -1).apply()
                scheduler.showDialog(4, false)
            }
            if (FlagUtils.hasFlag(scheduler.shownFlags, 8)) {
                (delegate as LibraryActivity).refreshQuickNoteShortcut()
                scheduler.showDialog(8, false)
            }
            if ((scheduler.preferences as PreferenceSettings).prefs().getBoolean("notifyRenreriaOneProPackUnlocked", false)) {
                val activity = delegate as LibraryActivity
                activity.libraryController.showPopupFragment(ProPackUnlockedFragment(), "pro_pack_unlocked_fragment")
                activity.prefsManager.prefs().edit().putBoolean("notifyRenreriaOneProPackUnlocked", false).apply()
            }
        }
        // The layout listener is added only once, on the first call that sees layoutPending.
        if (layoutPending) {
            layoutPending = false
            libraryView.addOnLayoutChangeListener(LayoutChangeListener(this))
        }
    }

    /**
     * Unless preferences are open, the list is disabled, rescaled for the new orientation, and the
     * pending focus restore is replaced by one 100 ms later. A title under edit is finished with
     * the orientation flag set. If a quick menu was showing, all menus are dismissed and the menu
     * of the same kind reopens after the next layout.
     */
    override fun onRotationChanged(rotation: Int) {
        if (!preferencesShown) {
            libraryView.removeCallbacks(focusRestoreTask)
            libraryView.isEnabled = false
            val scale = if (activityContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) landscapeScale else 1.0f
            libraryView.bookList.scaleX = scale
            libraryView.bookList.scaleY = scale
            libraryView.postDelayed(focusRestoreTask, 100L)
        }
        if (editingTitleView != null) {
            orientationChanged = true
            editingTitleView!!.setOrientationChanged(true)
            editingTitleView!!.finishEditing()
        }
        var shouldRefreshList = true
        val currentMenu = menuType
        // menu types are numbered from 1, the quick action menu indexes them from 0
        if (currentMenu == 0 || !quickActionMenu.isShowing(currentMenu - 1)) {
            shouldRefreshList = false
        }
        if (quickActionMenu.hasDialogs()) {
            quickActionMenu.dismissAll()
        }
        val lastMenuType = menuType
        menuType = 0
        if (shouldRefreshList) {
            libraryView.addOnLayoutChangeListener(RotationLayoutListener(this, lastMenuType))
            libraryView.forceLayout()
        }
    }

    /**
     * A book with syncStatus 2, or with a started transfer, gets a wait dialog and returns true so
     * the caller stops. A poller checks every 200 ms. Once the book is ready and the dialog is
     * still showing, it dismisses the dialog and opens the book by id.
     */
    fun showContentUpdateIfNeeded(notebook: Notebook, reload: Boolean): Boolean {
        var book = notebook
        if (reload) {
            // When asked to reload, the decision uses the stored copy rather than the copy passed
            // in.
            book = dataPersistence.getBookById(book.id, true)
        }
        return if (book.syncStatus == 2 || isBookTransferring(cloudSync, book.id)) {
            val updateDialog = LayoutInflater.from(activityContext).inflate(R.layout.dialog_content_update, null, false)
            val builder = DialogUtils.newStyledBuilder(R.style.AlertDialog, activityContext)

            builder.setView(updateDialog)
            builder.setPositiveButton(activityContext.getString(R.string.content_update_dialog_button_label), DismissListener(2))

            val dialog = builder.create()
            dialog.show()

            val opener = DelayedBookOpener(this, book.id)
            val handler = Handler(Looper.getMainLooper())
            // If the dialog has been dismissed by the time the book is ready, the poll ends
            // without opening the book.
            handler.postDelayed(BookReadyPoller(dataPersistence, cloudSync, handler, book.id, dialog, opener), 200L)

            true
        } else {
            false
        }
    }

    /**
     * After any quick-menu selection, no toolbar control stays marked as selected.
     */
    override fun onActionSelected(di: DialogInterface, mode: ShowMode) {
        libraryView.selectControl(null)
    }

    /**
     * Back is used up, in this order, by an open drawer, an expanded floating menu, or open
     * preferences. With a preview controller, back commits its title, and popupCallback pops the
     * preferences entry when the save is reported. Without one, the top fragment is popped and the
     * drawer is re-checked.
     */
    override fun isBackBlocked(): Boolean {
        if (libraryView.navigationDrawer != null && libraryView.navigationDrawer.isOpen()) {
            libraryView.navigationDrawer.closeDrawer(GravityCompat.START)
            return true
        }
        if (libraryView.floatActionMenu != null && libraryView.floatActionMenu.expanded) {
            libraryView.floatActionMenu.collapse()
            return true
        }
        if (preferencesShown) {
            val controller = preferencesFragment
            if (controller != null) {
                controller.commitTitle()
            } else {
                popTopFragment()
                libraryView.drawerList.setItemChecked(fragmentMenuIndex, true)
            }
            return true
        }
        return false
    }

    /**
     * Clears focus from whichever direct child of the library view holds it, which ends a title
     * edit.
     */
    fun clearViewFocus() {
        if (libraryView.focusedChild != null) {
            libraryView.focusedChild.clearFocus()
        }
    }

    override fun onModeChanged(i1: Int) {
    }

    /**
     * Toolbar menu items (phone layout) are not handled here; the toolbar buttons go through
     * onClick.
     */
    override fun onMenuItemClick(item: android.view.MenuItem): Boolean = false

    /**
     * Told by the preview and title handlers when a book was saved: flags of what changed, the
     * saved book and whether the save succeeded.
     */
    interface PreviewCallback : BookPreviewController.PreviewListener {
        fun onBookChanged(result: Int, notebook: Notebook, changed: Boolean)
    }

    /**
     * Reports a stored book to the controller's popup callback (ListenerAdapter, kind 2).
     */
    open class BookItemListener(@JvmField val controller: LibraryController)

    /**
     * Title edits in the book list: BookTitleAdapter renames through the controller's collection
     * and storage, and the save result reaches popupCallback.
     */
    class TitleEditHandler(controller: LibraryController) : BookItemListener(controller), BookTitleAdapter.TitleEditCallback

    /**
     * Holds the controller weakly, so a pending poll does not keep it alive. If the controller is
     * gone, nothing opens.
     */
    class DelayedBookOpener(controller: LibraryController, val bookId: Long) : Runnable {
        val controllerRef = WeakReference(controller)

        override fun run() {
            val controller = controllerRef.get()
            if (controller != null) {
                controller.openBookById(bookId)
            }
        }
    }

    /**
     * Reads the stored sync status of the book on every run and re-posts itself on the same
     * handler every 200 ms until the book is neither marked 2 nor transferring. The dialog is held
     * weakly.
     */
    class BookReadyPoller(val dataPersistence: DataPersistence, val syncEvent: SyncEvent, val handler: Handler,
                          val bookId: Long, dialog: AlertDialog, val onReady: Runnable) : Runnable {
        val dialogRef = WeakReference<Dialog>(dialog)

        override fun run() {
            if (dataPersistence.getNimbusBook(bookId).syncStatus != 2 && !isBookTransferring(syncEvent, bookId)) {
                val dialog = dialogRef.get()
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                    onReady.run()
                }
            } else {
                handler.postDelayed(this, 200L)
            }
        }
    }

    companion object {
        /**
         * Runs when the list finishes animating out. It marks the book as selected in the cloud
         * service, decodes the cover for the book's width and caches it under the root URI, and
         * hands the bitmap to a background task. It then starts CreationModeActivity from the
         * centre of the selected row and clears pendingBook.
         */
        @JvmStatic fun openSelectedBook(controller: LibraryController) {
            val book = controller.pendingBook ?: return

            controller.cloudSync.selectedBookId.value = book.id

            val rootUri = controller.pathResolver.rootUri

            val coverResId = controller.bookCatalog.getStyle(book.bookId, true).findCover(book.width).coverResId
            val coverBitmap = BitmapFactory.decodeResource(controller.activityContext.resources, coverResId)

            controller.bitmapCache.putBitmap(coverBitmap, rootUri)

            AsyncTask.execute(BackgroundTask(controller, coverBitmap, rootUri))

            val point = Point()
            (controller.activityContext.getSystemService("window") as WindowManager).defaultDisplay.getSize(point)
            val rotation = if (controller.activityContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                controller.landscapeScale
            } else {
                1.0f
            }
            // Without a selected row, the animation starts from the screen centre.
            var centerX = point.x * 0.5f
            var centerY = point.y * 0.5f
            val selectedView = controller.libraryView.bookList.selectedView
            if (selectedView != null) {
                val location = IntArray(2)
                selectedView.getLocationOnScreen(location)
                // The row's size is scaled by the list scale. For example, a 400-pixel-wide row at
                // x = 100 with scale 1.2 gives centerX = 400 × 1.2 × 0.5 + 100 = 340.
                centerX = selectedView.width * rotation * 0.5f + location[0]
                centerY = location[1] + selectedView.height * rotation * 0.5f
            }

            val openNoteIntent = Intent(controller.activityContext.applicationContext, CreationModeActivity::class.java)
            openNoteIntent.putExtra("com.renreria.bamboopapertab.bookId", book.id)
            openNoteIntent.putExtra("com.renreria.bamboopapertab.openFromLibrary", true)
            openNoteIntent.putExtra("com.renreria.bamboopapertab.bookPositionLeft", centerX)
            openNoteIntent.putExtra("com.renreria.bamboopapertab.bookPositionTop", centerY)
            openNoteIntent.putExtra("icom.renreria.bamboopapertab.libraryActivityRotation", rotation)
            val launcher = controller.host as BaseActivity
            launcher.startActivity(openNoteIntent)
            // The same animation resource is used for enter and exit in place of the default
            // activity transition.
            launcher.overridePendingTransition(R.anim.fake_anim, R.anim.fake_anim)

            controller.pendingBook = null
        }

        /**
         * Copies the transfer list under transfersLock and then scans the copy without holding the
         * lock. The book counts as transferring when one of its transfers is started and its
         * strategy is not 1. The cast throws for any SyncEvent that is not a NimbusCloudService.
         */
        fun isBookTransferring(event: SyncEvent, bookId: Long): Boolean {
            val service = event as NimbusCloudService
            val transfers = synchronized(service.transfersLock) {
                service.transfers.toList()
            }
            for (transfer in transfers) {
                if (transfer.bookId == bookId && transfer.state == ResolutionState.STARTED && transfer.strategy != 1) {
                    return true
                }
            }
            return false
        }
    }
}
