/*
 * Exercises the book store behind the "dataPersistenceManager" system service and the
 * LibraryActivity screen built on it. storeBook writes books synchronously, but the screen loads
 * and saves on a database thread, so nearly every step waits through await, which idles the main
 * looper between polls until a supplier returns non-null. The screen is driven as a user would
 * drive it: key events, menu clicks, focus changes and synthetic touch sequences. Each outcome is
 * read back from the database, not only from the views. Singletons that hold the previous test's
 * application are reset before and after each test.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.renreria.bamboopapertab.CreationModeActivity;
import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor;
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.BookTitleView;
import com.renreria.bamboopapertab.view.ExtendedListView;
import com.renreria.bamboopapertab.view.FloatingActionsMenu;
import com.renreria.bamboopapertab.view.LibraryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import app.device.DuplicateNames;
import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.ink.NotebookList;
import app.ink.Page;
import app.preview.StylePreviewPanel;
import app.torvelia.StyleManager;
import app.torvelia.TorveLia;

import static org.robolectric.Shadows.shadowOf;

/** The library's notebooks in the "books" database, and the library screen's jobs on them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryStorageTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The same service object is also cast to BookDatabase below, wherever a test needs loadBook.
     */
    private final DataPersistence books = (DataPersistence) context.getSystemService("dataPersistenceManager");

    /** The network monitor is a singleton that would keep the previous test's application. */
    @Before
    public void forgetTheLastApplicationsNetworkMonitor() throws ReflectiveOperationException {
        java.lang.reflect.Field monitor = AppNetworkMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        monitor.set(null, null);
        // A monitor is created again at once for this test's context, so later calls to
        // getInstance get one bound to this application.
        AppNetworkMonitor.Companion.getInstance(context);
    }

    /** The exchange results and broadcasters hold this test's application; the next test's has its own. */
    @After
    public void forgetTheExchangeResults() throws Exception {
        com.renreria.bamboopapertab.BookExchangeTest.forgetExchangeResults();
    }

    /** Stores a book; the first one makes the library as the introduction's first notebook does. */
    private Notebook storeBook(String title) {
        // Every book stored here uses the basic style; the rename-by-touch test relies on that
        // style's title as the fallback name.
        TorveLia style = StyleManager.getInstance(context).getStyle(R.id.style_basic, false);
        Notebook book = NotebookFactory.createNotebook(style, 3, 1f);
        book.title = title;
        // A null sorted list means there is no library yet, so the first book is stored as a whole
        // library with itself selected, and later books are added one by one. Both writes are
        // synchronous and asserted, so the book can be read as soon as this method returns.
        if (books.loadSortedBooks(true) == null) {
            NotebookList library = new NotebookList();
            library.notebooks.add(book);
            library.selectedNotebook = book;
            assertTrue(books.storeLibrarySync(library));
        } else {
            assertTrue(books.saveBookSync(book));
        }
        return book;
    }

    /** Idles the main thread until the result is there, while the database works on its own thread. */
    private static <T> T await(Supplier<T> result) {
        // Up to 300 rounds with a 10 ms sleep each, roughly three seconds plus idling. Each round
        // runs whatever the database thread has posted to the main looper. Callers that wait for a
        // condition return true or null from the supplier.
        for (int i = 0; i < 300; i++) {
            T value = result.get();
            if (value != null) {
                return value;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // After the last round the result is returned even if it is still null, so the caller's
        // assertion reports the timeout.
        return result.get();
    }

    @Test
    public void deleteRemovesTheBookOrOnlyMarksItForASignedInUser() {
        Notebook removed = storeBook("Removed");
        AtomicReference<Object> done = new AtomicReference<>();
        // The callback's second argument is the outcome, and await polls until it has been set.
        books.deleteBookAsync(removed, (result, ok) -> done.set(ok));
        assertEquals(Boolean.TRUE, await(done::get));
        // In the default delete mode the row is gone, so loadBook with these flags finds nothing.
        assertNull(((BookDatabase) books).loadBook(removed.id, true, true));

        // The second book is only flagged: the same load returns it, with deleted set.
        Notebook marked = storeBook("Marked");
        books.setDeleteMode(DataPersistence.DeleteMode.MARK_AS_DELETED);
        AtomicReference<Object> markedDone = new AtomicReference<>();
        books.deleteBookAsync(marked, (result, ok) -> markedDone.set(ok));
        assertEquals(Boolean.TRUE, await(markedDone::get));
        books.setDeleteMode(DataPersistence.DeleteMode.DELETE);
        Notebook stored = ((BookDatabase) books).loadBook(marked.id, true, true);
        assertNotNull(stored);
        assertTrue(stored.deleted);
    }

    @Test
    public void newBooksGetNamesNoOtherBookHas() {
        NotebookList library = new NotebookList();
        Notebook first = new Notebook(1);
        first.title = "Notebook";
        library.notebooks.add(first);
        // The library already holds a book titled Notebook, so that base name must come back
        // changed, while a name that no book has is returned as it is.
        String name = DuplicateNames.makeUniqueName(library, "Notebook", "");
        assertNotEquals("Notebook", name);
        assertEquals("Sketches", DuplicateNames.makeUniqueName(library, "Sketches", ""));
    }

    /** Starts the library as the launcher does and waits for its books to load. */
    private LibraryActivity openLibrary() {
        // setup takes the activity from create through resume and makes it visible. Books load off
        // the main thread, so the controller's collection is awaited, and a final idle lets the
        // views bind it.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        await(() -> activity.libraryController.bookCollection);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the item of the quick menu (or dialog) shown last. */
    private static void clickMenuItem(int id) {
        // performClick returns true only when a click listener ran, so an item that is shown but
        // not wired fails here. The idle then runs whatever the click posted.
        View item = ShadowDialog.getLatestDialog().findViewById(id);
        assertNotNull(item);
        assertTrue(item.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int storedBookCount() {
        // Assumes the library exists; storeBook asserts that it was written before any test
        // counts.
        return books.loadSortedBooks(true).notebooks.size();
    }

    @Test
    public void libraryShowsTheStoredBooksAndEnterOpensTheSelectedOne() {
        storeBook("Shown");
        storeBook("Second");
        LibraryActivity activity = openLibrary();
        LibraryController library = activity.libraryController;
        // Both the controller's collection and the list's adapter hold the two stored books.
        assertEquals(2, library.bookCollection.notebooks.size());
        assertEquals(2, library.libraryView.bookList.getAdapter().getCount());

        Notebook selected = (Notebook) library.libraryView.getSelectedItem();
        assertNotNull(selected);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // idleFor moves the looper's clock forward 100 ms each round, which plain idle does not
        // do, so a start that was scheduled with a delay is reached.
        Intent started = await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(activity).getNextStartedActivity();
        });
        assertNotNull(started);
        assertEquals(CreationModeActivity.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing book id extra fail the comparison.
        assertEquals(selected.id, started.getLongExtra("com.renreria.bamboopapertab.bookId", -1L));
    }

    @Test
    public void addMenuCreatesABookOfTheChosenStyleAndALockedStyleOpensTheStore() {
        storeBook("Notebook");
        LibraryActivity activity = openLibrary();
        LibraryController library = activity.libraryController;
        // Ctrl+N opens the add menu as the add button does.
        assertTrue(activity.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N, 0, KeyEvent.META_CTRL_ON)));
        // The promotional style is offered only once it has been unlocked.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.style_drgrip).getVisibility());
        clickMenuItem(R.id.style_basic);
        // The add is complete only when both the database and the controller's in-memory list hold
        // the second book.
        await(() -> storedBookCount() == 2 && library.bookCollection.notebooks.size() == 2 ? true : null);
        assertEquals(2, storedBookCount());
        ArrayList<String> titles = new ArrayList<>();
        for (Object book : books.loadSortedBooks(true).notebooks) {
            titles.add(((Notebook) book).title);
        }
        // The new book must not reuse the title Notebook, so all stored titles are checked: a set
        // of the same size means there are no duplicates.
        assertEquals(titles.size(), new HashSet<>(titles).size());

        // The billing stand-in answers unpaid, so a style for sale opens the store instead (online).
        goOnline();
        activity.findViewById(R.id.library_toolbar_btn_add).performClick();
        clickMenuItem(R.id.style_art);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        // Opening the store must not add a book, so the count stays at two.
        assertEquals(2, storedBookCount());
    }

    /**
     * Gives the active network the internet capability and starts the process lifecycle, then
     * idles so the callbacks this triggers are delivered.
     */
    private void goOnline() {
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        // The process lifecycle is a JVM-wide singleton that only the sandbox's first application starts.
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteMenuDeletesABookAndResetsTheLastOne() {
        storeBook("Kept");
        storeBook("Deleted");
        LibraryActivity activity = openLibrary();
        LibraryController library = activity.libraryController;
        activity.findViewById(R.id.library_toolbar_btn_delete).performClick();
        clickMenuItem(R.id.library_delete_notebook);
        // The delete button's quick menu offers deletion while two books exist.
        await(() -> storedBookCount() == 1 ? true : null);
        assertEquals(1, storedBookCount());

        // The only book left is offered for reset instead (Alt+Del opens the same menu).
        Notebook last = ((BookDatabase) books).loadBook(((Notebook) library.bookCollection.notebooks.get(0)).id, false, false);
        // Records the id of the first page before the reset; the reset replaces the pages, so this
        // id changes.
        long firstPageId = ((Page) last.pages.get(0)).id;
        activity.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, KeyEvent.META_ALT_ON));
        // With only one book left, the menu has no delete item.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.library_delete_notebook));
        clickMenuItem(R.id.library_reset_notebook);
        // The reset has finished once the progress indicator is hidden again.
        await(() -> library.libraryView.getProgressIndicator().isShowing() ? null : true);
        Notebook reset = ((BookDatabase) books).loadBook(last.id, false, false);
        assertNotEquals(firstPageId, ((Page) reset.pages.get(0)).id);
        // The reset book holds the default page count from resources, not the 3 pages storeBook
        // created.
        assertEquals(context.getResources().getInteger(R.integer.default_book_page_count), reset.pages.size());
    }

    @Test
    public void aResetBookOpensAtItsNewFirstPage() {
        long id = storeBook("Only").id;
        LibraryActivity activity = openLibrary();
        activity.findViewById(R.id.library_toolbar_btn_delete).performClick();
        clickMenuItem(R.id.library_reset_notebook);
        await(() -> activity.libraryController.libraryView.getProgressIndicator().isShowing() ? null : true);
        Notebook reset = ((BookDatabase) books).loadBook(id, false, false);
        // After a reset, the book's last viewed page is its new first page, not one of the pages
        // that were replaced.
        assertEquals(((Page) reset.pages.get(0)).id, ((BookDatabase) books).loadBook(id, true, false).lastViewedPageId);
    }

    private Notebook awaitStored(long id, Predicate<Notebook> done) {
        // Reloads the book each round until the predicate holds, then loads it once more for the
        // caller.
        await(() -> done.test(((BookDatabase) books).loadBook(id, true, false)) ? true : null);
        return ((BookDatabase) books).loadBook(id, true, false);
    }

    @Test
    public void tappingTheTitleRenamesTheBook() {
        Notebook book = storeBook("Notebook");
        LibraryActivity activity = openLibrary();
        LibraryController library = activity.libraryController;
        // The editable title view is kept as a tag on the selected cover's view.
        BookTitleView title = (BookTitleView) library.libraryView.bookList.getSelectedView().getTag(R.id.book_title_editable_title);
        // The title is made focusable by hand so that requestFocus succeeds outside touch mode;
        // losing focus afterwards is what stores the new name.
        title.setFocusable(true);
        title.setFocusableInTouchMode(true);
        assertTrue(title.requestFocus());
        title.setText("Trip");
        title.clearFocus();
        Notebook stored = awaitStored(book.id, b -> "Trip".equals(b.title));
        assertEquals("Trip", stored.title);
        assertEquals(1, stored.syncStatus);
    }

    /**
     * Opens the preferences panel from the quick menu of the button, picks the option at position 1
     * and closes it; the paper's panel shows the open book with its paper.
     */
    private void pickOption(LibraryActivity activity, int button, int menuItem, boolean cover) {
        LibraryController library = activity.libraryController;
        activity.findViewById(button).performClick();
        clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        StylePreviewPanel panel = library.preferencesFragment.previewView;
        // The open book is shown only when choosing paper, and then with its paper image loaded.
        assertEquals(!cover, panel.openBookItem.isShown());
        if (!cover) {
            assertNotNull(panel.openImage.getDrawable());
        }
        RecyclerView options = cover ? panel.coverOptionsList : panel.paperTypeOptionsList;
        // The list is measured and laid out by hand at 2000 by 300 px so that its adapter binds
        // children and position 1 has a view holder to click.
        options.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 2000, 300);
        assertTrue(options.findViewHolderForAdapterPosition(1).itemView.performClick());
        assertTrue(activity.findViewById(R.id.book_properties_done_button).performClick());
        // Done closes the panel once the book is stored.
        assertEquals(Boolean.TRUE, await(() -> library.preferencesFragment == null ? true : null));
    }

    @Test
    public void preferencesChangeTheCoverAndThePaperType() {
        Notebook book = storeBook("Notebook");
        LibraryActivity activity = openLibrary();
        pickOption(activity, R.id.library_toolbar_btn_preferences, R.id.library_preferences_change_cover, true);
        // The option at position 1 has a cover of another width than the basic one, so the stored
        // width changes.
        Notebook covered = awaitStored(book.id, b -> b.width != book.width);
        assertNotEquals(book.width, covered.width);
        assertEquals(1, covered.syncStatus);

        pickOption(activity, R.id.library_toolbar_btn_preferences, R.id.library_preferences_change_paper_type, false);
        // The paper type changes the height and keeps the width that the cover set.
        Notebook papered = awaitStored(book.id, b -> b.height != book.height);
        assertNotEquals(book.height, papered.height);
        assertEquals(covered.width, papered.width);
    }

    @Test
    public void aReloadedLibraryKeepsTheSelectedBookWhenTheOrderChanged() {
        TorveLia style = StyleManager.getInstance(context).getStyle(R.id.style_basic, false);
        NotebookList stored = new NotebookList();
        for (String title : new String[]{"First", "Second", "Third"}) {
            Notebook book = NotebookFactory.createNotebook(style, 3, 1f);
            book.title = title;
            // Gives the three books library positions 0, 1 and 2.
            book.indexInLibrary = stored.notebooks.size();
            stored.notebooks.add(book);
        }
        Notebook third = stored.notebooks.get(2);
        stored.selectedNotebook = third;
        assertTrue(books.storeLibrarySync(stored));
        org.robolectric.android.controller.ActivityController<LibraryActivity> screen = Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryController library = screen.get().libraryController;
        // The loaded collection object is kept so that a reload can be recognised by identity
        // later.
        NotebookList shown = await(() -> library.bookCollection);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(third.id, ((Notebook) library.libraryView.getSelectedItem()).id);

        // While the library is away, the order changes (as a sync from another device does): the third
        // book comes first. The database works off one thread, so the pause's save is written first.
        screen.pause();
        NotebookList reordered = books.loadSortedBooks(false);
        for (Notebook book : reordered.notebooks) {
            // Moves Third to position 0 and shifts the others by one: First becomes 1 and Second
            // becomes 2.
            book.indexInLibrary = book.id == third.id ? 0 : book.indexInLibrary + 1;
        }
        assertTrue(books.storeLibrarySync(reordered));
        screen.resume();
        // A new collection object shows that resume reloaded the library.
        await(() -> library.bookCollection != shown ? true : null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(third.id, ((Notebook) library.bookCollection.notebooks.get(0)).id);
        // The selection follows the book's id, not its old position 2.
        assertEquals(third.id, ((Notebook) library.libraryView.getSelectedItem()).id);
    }

    /** Idles while the window draws its frames, as a device's display does: the drawer slides as it is drawn. */
    private static void showFrames(Activity activity, int millis) {
        View window = activity.getWindow().getDecorView();
        // The bitmap matches the window's size, so each draw covers the whole window.
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // For 500 ms this runs 32 rounds. Each round moves the clock 16 ms and draws one frame, so
        // animations that advance on draw make progress.
        for (int time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(frame));
        }
    }

    /** Opens the drawer with the toolbar's button and picks its item. */
    private static void pickDrawerItem(LibraryActivity activity, int item) {
        LibraryView view = activity.libraryController.libraryView;
        // Clicks each ImageButton among the toolbar's children, which is what opens the drawer.
        for (int i = 0; i < view.getToolbar().getChildCount(); i++) {
            if (view.getToolbar().getChildAt(i) instanceof ImageButton) {
                view.getToolbar().getChildAt(i).performClick();
            }
        }
        showFrames(activity, 500);
        assertTrue(view.navigationDrawer.isOpen());
        ListView items = view.drawerList;
        // Only the drawer list's laid-out children are searched. The matching row is clicked with
        // its position, and with the item id as its row id.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i).getId() == item) {
                items.performItemClick(items.getChildAt(i), i, item);
            }
        }
        showFrames(activity, 500);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onAPhoneTheDrawerOpensInfoAndTheStore() {
        storeBook("Notebook");
        goOnline();
        LibraryActivity activity = openLibrary();
        pickDrawerItem(activity, R.id.drawer_item_info);
        // The info item shows its fragment, and back removes the fragment altogether rather than
        // just hiding it.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("info_fragment").isVisible());
        activity.onBackPressed();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("info_fragment"));
        pickDrawerItem(activity, R.id.drawer_item_store);
        // The store item starts the store list screen.
        assertEquals(StoreListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onAPhoneTheToolbarMenuRenamesChangesCoverAndPaperAndDeletes() {
        Notebook book = storeBook("Notebook");
        storeBook("Second");
        // The show_menu extra opens the toolbar's menu at start, so the first click needs no
        // overflow tap.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class,
                new Intent().putExtra("show_menu", true)).setup().get();
        await(() -> activity.libraryController.bookCollection);
        shadowOf(Looper.getMainLooper()).idle();
        LibraryController library = activity.libraryController;
        // The first run's menu is the toolbar's.
        clickMenuItem(R.id.toolbar_menu_item_rename);
        BookTitleView title = (BookTitleView) library.libraryView.bookList.getSelectedView().getTag(R.id.book_title_editable_title);
        // Rename from the menu gives the title focus by itself, unlike the tablet test, which had
        // to request focus.
        assertTrue(title.isFocused());
        title.setText("Trip");
        title.clearFocus();
        assertEquals("Trip", awaitStored(book.id, b -> "Trip".equals(b.title)).title);

        pickOption(activity, R.id.toolbar_overflow_button, R.id.toolbar_menu_item_cover, true);
        Notebook covered = awaitStored(book.id, b -> b.width != book.width);
        assertNotEquals(book.width, covered.width);
        pickOption(activity, R.id.toolbar_overflow_button, R.id.toolbar_menu_item_paper_type, false);
        assertNotEquals(book.height, awaitStored(book.id, b -> b.height != book.height).height);

        activity.findViewById(R.id.toolbar_overflow_button).performClick();
        clickMenuItem(R.id.toolbar_menu_item_delete);
        // Deleting from this menu asks for confirmation, and the positive button confirms it.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        await(() -> storedBookCount() == 1 ? true : null);
        assertEquals(1, storedBookCount());
    }

    /** A finger's slow drag from one point to another over the view. */
    private static void drag(View view, int fromX, int toX, int y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Sends 20 moves, 20 ms apart, along a straight line. For example, from 350 to 10 the
        // tenth move lands at 350 - 340 × 10 / 20 = 180. The float divisor keeps fractional
        // positions.
        for (int step = 1; step <= 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 20f, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** After a drag across the covers the book in the middle is selected, and a tap opens it. */
    private void dragSelectsTheMiddleBookAndATapOpensIt() {
        // Four books give the drag a last cover to pull past.
        for (String title : new String[] {"One", "Two", "Three", "Four"}) {
            storeBook(title);
        }
        LibraryActivity activity = openLibrary();
        ExtendedListView list = activity.libraryController.libraryView.bookList;
        int middle = list.getWidth() / 2;
        int y = list.getHeight() / 2;
        View selected = list.getSelectedView();
        // The selected cover starts centred within 1 px.
        assertEquals(middle, (selected.getLeft() + selected.getRight()) / 2, 1);
        // The second drag pulls past the last cover, which springs back selected.
        drag(list, list.getWidth() - 10, 10, y);
        drag(list, list.getWidth() - 10, 10, y);
        selected = list.getSelectedView();
        // Position 3 is the fourth and last book.
        assertEquals(3, list.getSelectedItemPosition());
        assertEquals(middle, (selected.getLeft() + selected.getRight()) / 2, 1);
        Notebook shown = (Notebook) list.getSelectedItem();

        long down = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the centre make a tap on the selected cover.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, middle, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, middle, y, 0));
        Intent started = await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(activity).getNextStartedActivity();
        });
        assertEquals(CreationModeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(shown.id, started.getLongExtra("com.renreria.bamboopapertab.bookId", -1L));
    }

    @Test
    public void onATabletADragSelectsTheMiddleBook() {
        dragSelectsTheMiddleBookAndATapOpensIt();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onAPhoneADragSelectsTheMiddleBook() {
        // The same steps with the phone-sized configuration.
        dragSelectsTheMiddleBookAndATapOpensIt();
    }

    /** A finger's tap on the middle of the view, sent through the window that shows it (the activity's or a dialog's). */
    public static void tap(Activity activity, View view) {
        tap(activity, view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger's tap at a point given from the view's top left corner, sent through the view's window. */
    private static void tap(Activity activity, View view, float x, float y) {
        // The view's corner in window coordinates, plus the offset, gives the point where the
        // event lands on the root view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The root view belongs to the view's own window, so a menu item in a dialog is reached
        // through the dialog's window.
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        // Frames drawn after the tap let any resulting animation run.
        showFrames(activity, 500);
    }

    /** On a phone: More, Rename, the name typed, then a finger's tap near the left edge of a view outside the title. */
    private static void renameByTouch(LibraryActivity activity, String name, View outside) {
        tap(activity, activity.findViewById(R.id.toolbar_overflow_button));
        tap(activity, ShadowDialog.getLatestDialog().findViewById(R.id.toolbar_menu_item_rename));
        LibraryView library = activity.libraryController.libraryView;
        ((TextView) library.bookList.getSelectedView().getTag(R.id.book_title_editable_title)).setText(name);
        // 10 px from the left edge and halfway down lands on that view, outside the title.
        tap(activity, outside, 10, outside.getHeight() / 2f);
    }

    /** Native graphics puts the window in touch mode, as a finger does. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAPhoneATapOutsideTheTitleEndsRenamingAndAnEmptyNameFallsBackToTheStylesTitle() {
        Notebook book = storeBook("Notebook");
        LibraryActivity activity = openLibrary();
        LibraryView library = activity.libraryController.libraryView;
        // Beside the book on the list, then beside ADD on the add row below it.
        renameByTouch(activity, "Trip", library.bookList);
        assertEquals("Trip", awaitStored(book.id, b -> "Trip".equals(b.title)).title);
        // The empty name must end up stored as the basic style's title, which awaitStored waits
        // for.
        renameByTouch(activity, "", library.scrollView);
        String styleTitle = StyleManager.getInstance(context).getStyle(R.id.style_basic, false).title;
        assertEquals(styleTitle, awaitStored(book.id, b -> styleTitle.equals(b.title)).title);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAPhoneADragOnTheAddRowReachesBasicAndATapOnItAddsABook() {
        storeBook("Notebook");
        LibraryActivity activity = openLibrary();
        FloatingActionsMenu menu = activity.libraryController.libraryView.floatActionMenu;
        // Frames are drawn first so the layout is in place before the add button is tapped.
        showFrames(activity, 500);
        tap(activity, menu.getAddButton());
        // The open row is wider than the screen and shows its ADD end.
        View basic = menu.findViewById(R.id.style_basic);
        int[] at = new int[2];
        basic.getLocationInWindow(at);
        // A negative x means the basic item starts to the left of the window.
        assertTrue(at[0] < 0);
        // Dragging 250 px to the right at the basic item's height pulls it into view.
        drag(activity.getWindow().getDecorView(), 50, 300, at[1] + basic.getHeight() / 2);
        showFrames(activity, 500);
        tap(activity, basic);
        // Both the stored list and the shown list must reach two books.
        await(() -> storedBookCount() == 2 && activity.libraryController.bookCollection.notebooks.size() == 2 ? true : null);
        assertEquals(2, activity.libraryController.bookCollection.notebooks.size());
        int basicStyle = StyleManager.getInstance(context).getStyle(R.id.style_basic, false).identifier;
        for (Object book : books.loadSortedBooks(true).notebooks) {
            // Each book, including the first one stored, has the basic style's identifier as its
            // bookId.
            assertEquals(basicStyle, ((Notebook) book).bookId);
        }
    }

    @Test
    public void startUpPromptsFollowTheirCounters() {
        storeBook("Notebook");
        // The prompt counters live in the app's private preferences file named after the package.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE);
        openLibrary();
        // Each start counts the prompts down; none is due on the first one.
        assertEquals(context.getResources().getInteger(R.integer.rating_dialog_count) - 1, prefs.getInt("count_key", 0));
        assertNull(ShadowDialog.getLatestDialog());

        // A survey counter at 0 is due, so the next start shows the survey.
        prefs.edit().putInt("new_survey_count_key", 0).commit();
        LibraryActivity activity = openLibrary();
        Dialog survey = ShadowDialog.getLatestDialog();
        assertTrue(survey.isShowing());
        assertTrue(((TextView) survey.findViewById(android.R.id.message)).getText().toString()
                .startsWith(context.getString(R.string.user_survey_dialog_text)));
        // Accepting sets the counter to -1, and the survey opens through an ACTION_VIEW intent.
        assertTrue(((AlertDialog) survey).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, prefs.getInt("new_survey_count_key", 0));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
