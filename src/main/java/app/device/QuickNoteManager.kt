/*
 * Creates a new default notebook, gives it a title from the quick-note string resource, inserts
 * and selects it in the current library, and persists both; it also recognizes intents that carry
 * a note. The constructor gets the persistence and preference services from the application
 * context and reads the current book list once, so every later call changes that same list object.
 * createQuickNoteBook saves the notebook first, then inserts it, stores the library and records
 * the new id in preferences.
 */
package app.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import app.torvelia.StyleManager
import app.ink.NotebookFactory
import app.ink.NotebookList
import settings.PreferenceSettings
import app.storage.DataPersistence
import com.renreria.bamboopapertab.R

class QuickNoteManager(context: Context) {
    var appContext: Context

    @SuppressLint("WrongConstant")
    val dataPersistence: DataPersistence

    @SuppressLint("WrongConstant")
    val preferences: PreferenceSettings
    val quickNoteHolder: NotebookList

    init {
        // Keeping the application context rather than the given one stops this long-lived manager
        // from holding on to an activity.
        appContext = context.applicationContext
        var dm = appContext
            .getSystemService("dataPersistenceManager") as DataPersistence
        this.dataPersistence = dm
        var ps = appContext.getSystemService("IPrefsManager") as PreferenceSettings
        this.preferences = ps
        // The list reference is fixed here; createQuickNoteBook inserts into and stores this same
        // object.
        quickNoteHolder = dataPersistence.getCurrentBook()
    }

    fun createQuickNoteBook(activeBookIndex: Int): Long {
        val style = StyleManager.getInstance(appContext).defaultStyle
        val pageCount = appContext.resources.getInteger(R.integer.default_book_page_count)
        val scale = NotebookFactory.getScaleForDevice(appContext)
        val quickNote = NotebookFactory.createNotebook(style, pageCount, scale)
        quickNote.title = DuplicateNames.makeUniqueName(
            quickNoteHolder,
            appContext.resources.getString(R.string.quick_note_book_title),
            null
        )
        // The book is saved before it enters the library, so the library stored below only points
        // at a book that has already been written.
        dataPersistence.saveBookSync(quickNote)
        quickNoteHolder.insertNotebook(activeBookIndex, quickNote)
        quickNoteHolder.selectedNotebook = quickNote
        dataPersistence.storeLibrarySync(quickNoteHolder)
        // The id returned to the caller is the same id stored in preferences.
        preferences.setQuickNoteBookId(quickNote.id)
        return quickNote.id
    }

    companion object {
        @JvmStatic
        fun isNoteIntent(intent: Intent): Boolean {
            val intentAction: String? = intent.action
            val intentType = intent.type
            // True for ACTION_SEND with a type such as "image/png"; a null type or "text/plain"
            // falls through to the create-note check, which also needs clip data.
            return if (Intent.ACTION_SEND == intentAction && (intentType != null && intentType.startsWith(
                    "image/"
                )
            )) {
                true
            } else { // ChromeOS (ARC) sends notes with its own create-note action
                "org.chromium.arc.intent.action.CREATE_NOTE" == intentAction && intent.clipData != null
            }
        }
    }
}
