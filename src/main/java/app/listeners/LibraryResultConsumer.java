/*
 * RxJava 3 Consumer with two modes chosen by kind. Kind 0 takes a pair of the loaded notebook list
 * and the books to remove, and reconciles the library with its background export and import work.
 * When no such work is running, it deletes the removed books and the trash, replays the result of
 * the last export and clears the stored service state; while work runs, it shows a progress
 * dialog. It then moves flagged books after the selection, renumbers positions, saves the library
 * if anything changed, and shows the list. Any other kind disposes the target as a Disposable.
 */
package app.listeners;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;
import android.view.View;

import app.ink.Notebook;
import app.ink.NotebookList;
import observable.FlagUtils;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.cloud.BookContentGenerationService;
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.LibraryView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LibraryResultConsumer implements io.reactivex.rxjava3.functions.Consumer<Object> {
    public final int kind;
    public final Object target;

    public LibraryResultConsumer(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void accept(Object obj) {
        // i is the search index used near the end to find the selected book in the rebuilt list.
        int i = 0;
        switch (kind) {
            case 0: {
                LibraryController libraryController = (LibraryController) target;
                Pair pair = (Pair) obj;
                NotebookList notebookList = (NotebookList) pair.first;
                List removedBooks = (List) pair.second;
                ((NotificationManager) libraryController.getActivityContext().getSystemService("notification")).cancel(2);
                // The book name and last action come from preferences, the same state that
                // clearServiceState wipes below; they choose the dialog message and decide whether
                // an export result is replayed.
                SharedPreferences preferences = libraryController.prefsManager.prefs();
                String bookName = preferences.getString("lastServiceActionBookName", null);
                String lastAction = libraryController.prefsManager.getLastServiceAction();
                // Dialog visibility is read once here and used both to dismiss the dialog and to
                // avoid opening a second one.
                boolean isShowing = libraryController.libraryView.alertDialog.isShowing();
                boolean busy = BradaLixService.isServiceRunning(libraryController.getActivityContext());
                // busy starts as whether the main service is running. The content generation
                // service is checked only when that service is not running, and busy then takes
                // that answer.
                if (!busy) {
                    Context activityContext = libraryController.getActivityContext();
                    List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) activityContext.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE);
                    boolean generationRunning = false;
                    // Only the first entry of the content generation service is checked
                    for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
                        if (BookContentGenerationService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                            // An entry with pid 0 has no running process, so notification id 1 is
                            // cancelled and the service counts as stopped.
                            if (runningServiceInfo.pid != 0) {
                                generationRunning = true;
                            } else {
                                ((NotificationManager) activityContext.getSystemService("notification")).cancel(1);
                                generationRunning = false;
                            }
                            break;
                        }
                    }
                    busy = generationRunning;
                    // Cleanup and the export replay happen only when neither service is running.
                    if (!generationRunning) {
                        if (isShowing) {
                            libraryController.libraryView.dismissDialog();
                        }
                        // Each removed book loses its image file and its stored record; both calls
                        // are asynchronous, and this method does not wait for them.
                        for (Notebook notebook : (List<Notebook>) removedBooks) {
                            libraryController.filePersistence.deleteFileAsync(notebook.imageUri);
                            libraryController.dataPersistence.deleteBookAsync(notebook, null);
                        }
                        libraryController.filePersistence.deleteFileAsync(libraryController.pathResolver.getTrashUri());
                        // A result is replayed only for the two export actions and only when a
                        // book name was saved. For example, EXPORT_BOOK_PDF sends
                        // EXPORT_PDF_BROADCAST with the name under pdf_filename, while EXPORT_BOOK
                        // uses EXPORT_BROADCAST and book_name.
                        if (("com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK".equals(lastAction) || "com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK_PDF".equals(lastAction)) && bookName != null) {
                            boolean isBookExport = lastAction.equals("com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK");
                            String broadcastAction;
                            if (isBookExport) {
                                broadcastAction = "com.renreria.bamboopapertab.BradaLixService.EXPORT_BROADCAST";
                            } else {
                                broadcastAction = "com.renreria.bamboopapertab.BradaLixService.EXPORT_PDF_BROADCAST";
                            }
                            String nameExtra = isBookExport ? "book_name" : "pdf_filename";
                            Intent intent = new Intent(broadcastAction);
                            String shareUri = libraryController.prefsManager.prefs().getString("lastServiceActionShareUri", null);
                            // The intent data is the saved share URI, or null when none was saved;
                            // the saved result code goes under result_code.
                            intent.setData(shareUri != null ? Uri.parse(shareUri) : null);
                            intent.putExtra("result_code", libraryController.prefsManager.getLastServiceResult());
                            intent.putExtra(nameExtra, bookName);
                            // The intent goes straight to the controller's handler instead of
                            // being sent as a system broadcast.
                            libraryController.bradaLix.handleServiceResult(intent);
                        }
                        // Service state is cleared even when no result was replayed, so the next
                        // load does not handle the same result again.
                        libraryController.prefsManager.clearServiceState();
                    }
                }
                // The progress dialog opens only while work is running and no dialog is already
                // showing. The three import actions pick the importing text; any other action,
                // including null, picks the exporting text.
                if (busy && !isShowing) {
                    int messageId = (lastAction != null && (lastAction.equals("com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BP_WILL") || lastAction.equals("com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BAMBOOPAPER") || lastAction.equals("com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_MATE_WILL"))) ? R.string.notification_importing_text : R.string.message_exporting_book;
                    int progress = libraryController.prefsManager.getServiceProgress();
                    LibraryView libraryView = libraryController.libraryView;
                    // A missing book name becomes an empty string in the dialog.
                    if (bookName == null) {
                        bookName = "";
                    }
                    libraryView.showDialog(progress, libraryController.bradaLix, -1, messageId, bookName);
                }
                // Books flagged with 16 are taken out and re-inserted after the selected book
                ArrayList movedBooks = new ArrayList();
                int index = 0;
                // After a removal the index steps back, so the book that shifted into that slot is
                // not skipped. For example, with books at positions 1 and 2 of [A,B,C,D] flagged,
                // B and then C are moved, which leaves [A,D].
                while (index < notebookList.notebooks.size()) {
                    if (FlagUtils.hasFlag(((Notebook) notebookList.notebooks.get(index)).stateFlags, 16)) {
                        movedBooks.add((Notebook) notebookList.notebooks.get(index));
                        notebookList.notebooks.remove(index);
                        index--;
                    }
                    index++;
                }
                int count = notebookList.notebooks.size();
                boolean positionsChanged = false;
                int position = 0;
                // Positions are renumbered from 0 once the flagged books are out; positionsChanged
                // records whether any stored indexInLibrary was different.
                while (position < count) {
                    Notebook notebook = (Notebook) notebookList.notebooks.get(position);
                    if (notebook.indexInLibrary != position) {
                        notebook.indexInLibrary = position;
                        positionsChanged = true;
                    }
                    position++;
                }
                // When nothing was moved, the library is saved only if renumbering changed a
                // position; when books were moved, it is always stored.
                if (movedBooks.size() <= 0) {
                    if (positionsChanged) {
                        libraryController.dataPersistence.saveLibraryInBackground(notebookList);
                    }
                } else {
                    Notebook selectedBook = notebookList.selectedNotebook;
                    // With no selection, the MAX_VALUE default makes min pick the last index, so
                    // moved books go to the end.
                    int selectedPosition = Integer.MAX_VALUE;
                    if (selectedBook != null) {
                        selectedPosition = selectedBook.indexInLibrary;
                    }
                    // Example: with 5 remaining books, the selected book at index 2 and moved
                    // books X and Y, min is 2, so X goes in at 3 and Y at 4, and Y, the last one
                    // inserted, becomes the selection. If every book was moved, min is -1 and
                    // insertion starts at 0.
                    int min = Math.min(notebookList.notebooks.size() - 1, selectedPosition);
                    Iterator iterator = movedBooks.iterator();
                    int insertPosition = min;
                    while (iterator.hasNext()) {
                        Notebook movedBook = (Notebook) iterator.next();
                        insertPosition++;
                        movedBook.setStateFlag(false);
                        notebookList.insertNotebook(insertPosition, movedBook);
                        notebookList.selectedNotebook = movedBook;
                    }
                    libraryController.dataPersistence.storeLibraryAsync(notebookList, null);
                }
                // The selection is found again by notebook id, because positions may have shifted;
                // -1 is passed when nothing is selected or the id is no longer in the list.
                Notebook selectedItem = (Notebook) libraryController.libraryView.getSelectedItem();
                int selectedIndex = -1;
                if (selectedItem != null) {
                    int size = notebookList.notebooks.size();
                    while (true) {
                        if (i >= size) {
                            break;
                        } else if (((Notebook) notebookList.notebooks.get(i)).id == selectedItem.id) {
                            selectedIndex = i;
                            break;
                        } else {
                            i++;
                        }
                    }
                }
                libraryController.showBookList(notebookList, selectedIndex);
                LibraryView libraryView = libraryController.libraryView;
                View view = libraryView.bookList;
                if (view != null) {
                    // A LibraryViewTask of kind 1 runs 200 ms after the list is shown, and only
                    // when the list view exists.
                    view.postDelayed(new LibraryViewTask(libraryView, 1), 200);
                    return;
                }
                return;
            }
            default:
                // In this mode the target itself is the Disposable, and the error value is not
                // read.
                Object disposableHolder = target;
                Throwable error = (Throwable) obj;
                io.reactivex.rxjava3.disposables.Disposable disposable = (io.reactivex.rxjava3.disposables.Disposable) disposableHolder;
                if (disposable != null) {
                    disposable.dispose();
                    return;
                }
                return;
        }
    }
}
