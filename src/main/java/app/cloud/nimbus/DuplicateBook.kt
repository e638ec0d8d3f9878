/*
 * Copies a stored book as a new book. It loads the book, clears its ids, sync fields and file
 * URIs, optionally gives it a unique title and saves it. Each page's files and images are then
 * copied in parallel from the old paths to the new ones. Deep copies of the pages, taken before
 * the fields are cleared, keep the source paths. If a copy throws IOException, the saved book is
 * deleted and null is returned.
 */
package app.cloud.nimbus

import android.util.Log
import app.device.DuplicateNames
import app.device.FileUtils
import app.ink.Page
import java.io.IOException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class DuplicateBook(
    private val storage: DefaultNimbusLocalStorage,
    private val bookId: Long,
    private val withNewTitle: Boolean
) {
    suspend fun duplicate(): NimbusBook? {
        var book = storage.persistenceManager.getBookById(bookId, false)
        // Reset the identity so the copy is stored as a new book
        book.id = -1L
        book.lastViewedPageId = -1L
        book.syncId = -1L
        book.nimbusId = null
        book.nimbusLastModified = 0
        book.imageUri = null
        if (withNewTitle) {
            book.title = DuplicateNames.makeUniqueNameFromMetadata(
                storage.persistenceManager,
                book.title,
                ""
            )
        }
        val originals = ArrayList<Page>()
        // Deleted pages are dropped first, so originals and book.pages hold the same pages at the
        // same indices, which the copy loop relies on.
        book.pages.removeAll { it.deleted }
        for (page in book.pages) {
            // The deep copy is taken before the page's URIs are cleared, so it still points at the
            // original files.
            originals.add(Page.deepCopy(page))
            page.id = -1L
            page.syncIdLegacy = -1L
            page.nimbusId = null
            page.nimbusVersion = 0
            page.sourceUri = null
            page.snapshotUri = null
            page.rasterGraphicsUri = null
            page.vectorGraphicsUri = null
            page.thumbUri = null
            for (image in page.images) {
                image.pageImageId = -1L
                image.imageUri = null
            }
        }
        // The destination URIs used below are read from book.pages after this save, since they
        // were cleared above.
        storage.persistenceManager.saveBookSync(book)
        try {
            // coroutineScope returns only after every copy task has finished.
            coroutineScope {
                val tasks = ArrayList<Deferred<Unit>>()
                val pages = book.pages.size
                // A do-while runs its body before testing, so these size checks keep an empty page
                // or image list from reading element 0.
                if (pages > 0) {
                    var index = 0
                    do {
                        val i = index
                        index++
                        val srcPage = originals[i]
                        val destPage = book.pages[i]
                        val fs = storage.fileStorage
                        val pairs = listOf(
                            Pair(
                                fs.toFile(srcPage.thumbUri),
                                fs.toFile(destPage.thumbUri)
                            ), Pair(
                                fs.toFile(srcPage.snapshotUri),
                                fs.toFile(destPage.snapshotUri)
                            ), Pair(
                                fs.toFile(srcPage.rasterGraphicsUri),
                                fs.toFile(destPage.rasterGraphicsUri)
                            ), Pair(
                                fs.toFile(srcPage.vectorGraphicsUri),
                                fs.toFile(destPage.vectorGraphicsUri)
                            )
                        )
                        for ((src, dest) in pairs) {
                            // Only page files that exist are copied. A page with a thumbnail and a
                            // snapshot but no raster or vector file starts two tasks here, plus
                            // one per image.
                            if (src.exists()) {
                                tasks.add(async(Dispatchers.IO) { FileUtils.copyFile(src, dest) })
                            }
                        }

                        val images = destPage.images.size
                        if (images > 0) {
                            var ix = 0
                            do {
                                val iix = ix
                                ix++
                                val srcImage = srcPage.images[iix]
                                val destImage = destPage.images[iix]
                                tasks.add(async(Dispatchers.IO) {
                                    val from = fs.toFile(srcImage.imageUri)
                                    val to = fs.toFile(destImage.imageUri)
                                    FileUtils.copyFile(from, to)
                                })
                            } while (ix < images)
                        }

                    } while (index < pages)
                }
                tasks.awaitAll()
            }
            // Returning here skips the cleanup below, which runs only after an IOException.
            return storage.toSyncBook(book)
        } catch (e: IOException) {
            Log.e("NimbusLocalStorage", "Book duplication failed!", e)
        }
        withContext(Dispatchers.IO) {
            // The partly copied book is removed so no incomplete duplicate stays in persistence.
            storage.persistenceManager.deleteBooks(listOf(book), false, false)
        }
        return null
    }
}
