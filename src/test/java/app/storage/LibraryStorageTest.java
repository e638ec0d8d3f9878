package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.renreria.bamboopapertab.CreationModeActivity;
import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.LibraryController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.device.DuplicateNames;
import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.ink.NotebookList;
import app.torvelia.StyleManager;
import app.torvelia.TorveLia;

import static org.robolectric.Shadows.shadowOf;

/** The library's notebooks in the "books" database, and the library screen that shows them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryStorageTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final DataPersistence books = (DataPersistence) context.getSystemService("dataPersistenceManager");

    private Notebook storeBook(String title) {
        TorveLia style = StyleManager.getInstance(context).getStyle(R.id.style_basic, false);
        Notebook book = NotebookFactory.createNotebook(style, 3, 1f);
        book.title = title;
        assertTrue(books.saveBookSync(book));
        return book;
    }

    private static <T> T await(AtomicReference<T> result) {
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result.get();
    }

    @Test
    public void deleteRemovesTheBookOrOnlyMarksItForASignedInUser() {
        Notebook removed = storeBook("Removed");
        AtomicReference<Object> done = new AtomicReference<>();
        books.deleteBookAsync(removed, (result, ok) -> done.set(ok));
        assertEquals(Boolean.TRUE, await(done));
        assertNull(((BookDatabase) books).loadBook(removed.id, true, true));

        Notebook marked = storeBook("Marked");
        books.setDeleteMode(DataPersistence.DeleteMode.MARK_AS_DELETED);
        AtomicReference<Object> markedDone = new AtomicReference<>();
        books.deleteBookAsync(marked, (result, ok) -> markedDone.set(ok));
        assertEquals(Boolean.TRUE, await(markedDone));
        books.setDeleteMode(DataPersistence.DeleteMode.DELETE);
        Notebook stored = ((BookDatabase) books).loadBook(marked.id, true, true);
        assertNotNull(stored);
        assertTrue(stored.deleted);
    }

    @Test
    public void resetReplacesThePagesWithFreshOnes() {
        Notebook book = storeBook("Reset me");
        TorveLia style = StyleManager.getInstance(context).getStyle(R.id.style_classic, false);
        Notebook reset = (Notebook) new ResetPagesTask((BookDatabase) books, null, book.id, 2, style).execute();
        assertNotNull(reset);
        assertEquals(2, reset.pages.size());
        assertEquals(style.identifier, reset.bookId);
        assertEquals(style.title, reset.title);
    }

    @Test
    public void newBooksGetNamesNoOtherBookHas() {
        NotebookList library = new NotebookList();
        Notebook first = new Notebook(1);
        first.title = "Notebook";
        library.notebooks.add(first);
        String name = DuplicateNames.makeUniqueName(library, "Notebook", "");
        assertNotEquals("Notebook", name);
        assertEquals("Sketches", DuplicateNames.makeUniqueName(library, "Sketches", ""));
    }

    @Test
    public void libraryShowsTheStoredBooksAndOpensTheSelectedOne() {
        storeBook("Shown");
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        LibraryController library = activity.libraryController;
        assertNotNull(library.bookCollection);
        assertTrue(library.bookCollection.notebooks.size() >= 1);
        View list = activity.findViewById(R.id.libraray_book_list);
        assertNotNull(list);

        Notebook selected = (Notebook) library.bookCollection.notebooks.get(0);
        selected.modified = true;
        library.pendingBook = selected;
        LibraryController.Companion.openSelectedBook(library);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreationModeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(selected.id, started.getLongExtra("com.renreria.bamboopapertab.bookId", -1L));
    }

    @Test
    public void addMenuCreatesABookOfTheChosenStyle() {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryController library = controller.get().libraryController;
        shadowOf(Looper.getMainLooper()).idle();
        int before = library.bookCollection.notebooks.size();
        TorveLia style = StyleManager.getInstance(context).getStyle(R.id.style_basic, false);
        library.createNewBook(style, 0);
        for (int i = 0; i < 100 && library.bookCollection.notebooks.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, library.bookCollection.notebooks.size());
        ArrayList<String> titles = new ArrayList<>();
        for (Object book : library.bookCollection.notebooks) {
            titles.add(((Notebook) book).title);
        }
        assertEquals(titles.size(), new java.util.HashSet<>(titles).size());
    }
}
