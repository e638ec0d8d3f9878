/*
 * Contract that maps the app's storage locations and document content (pages, image items,
 * document and item ids) to Uris and Files, and checks Uris for existence, readability and
 * locality. Several default methods only forward to other members, so two names can share one
 * location.
 */
package app.storage

import android.content.Context
import android.net.Uri
import app.ink.ImageItem
import app.ink.Page
import java.io.File

interface PathResolver {
  /**
   * The interface declares these locations only; their values come from the implementing class.
   */
  val rootUri: Uri

  val workDir: File

  val docUri: Uri

  val sharedUri: Uri

  val previewUri: Uri

  val downloadUri: Uri

  val tmpUri: Uri

  val trashUri: Uri

  val defaultUri: Uri

  /**
   * Also returned by the default getTempUri unless an implementation overrides that method.
   */
  val baseUri: Uri

  val cacheUri: Uri

  fun getSnapshotUri(pge: Page): Uri

  fun getMaskUri(pge: Page): Uri

  fun getThumbUri(pge: Page): Uri

  fun getImageUri(pge: Page): Uri

  fun getPageUri(pge: Page): Uri

  fun getNamedUri(item: ImageItem, str: String): Uri

  /**
   * Backs the default buildImageUri. Every build method takes its arguments in the order document
   * id, index, item id.
   */
  fun buildEntryUri(documentId: Long, index: Int, itemId: Long): Uri

  fun buildTextUri(documentId: Long, index: Int, itemId: Long): Uri

  /**
   * Backs buildImageItemUri, which passes its four arguments through unchanged.
   */
  fun getItemUri(item: ImageItem, index: Int, start: Long, end: Long): Uri

  fun buildLayerUri(documentId: Long, index: Int, itemId: Long): Uri

  fun buildStrokeUri(documentId: Long, index: Int, itemId: Long): Uri

  fun getExportUri(pge: Page): Uri

  /** The uri of a new book folder, as the import and sync code names it. */
  fun getTempUri(): Uri = baseUri

  /** The names the copy and paste code uses for the per-page copies above. */
  fun buildImageUri(documentId: Long, index: Int, itemId: Long): Uri = buildEntryUri(documentId, index, itemId)

  /**
   * Like buildImageUri, these defaults only forward: preview to text, overlay to layer, background
   * to stroke. Each returns what the forwarded method returns for the same arguments.
   */
  fun buildPreviewUri(documentId: Long, index: Int, itemId: Long): Uri = buildTextUri(documentId, index, itemId)

  fun buildOverlayUri(documentId: Long, index: Int, itemId: Long): Uri = buildLayerUri(documentId, index, itemId)

  fun buildBackgroundUri(documentId: Long, index: Int, itemId: Long): Uri = buildStrokeUri(documentId, index, itemId)

  fun buildImageItemUri(item: ImageItem, index: Int, start: Long, end: Long): Uri = getItemUri(item, index, start, end)

  fun getCacheDir(context: Context): File

  fun getExternalDir(context: Context): File

  fun getFilesDir(context: Context): File

  fun getAuthority(context: Context): String

  fun getFileIn(parent: Context, path: String): File

  fun getNamedFile(parent: Context, path: String): File

  fun fromFile(context: Context, file: File): Uri

  fun exists(uri: Uri): Boolean

  fun canRead(uri: Uri): Boolean

  fun isLocalUri(uri: Uri): Boolean

  fun toFile(uri: Uri): File

  fun toPath(uri: Uri): String
}
