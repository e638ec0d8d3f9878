/*
 * Converts app pages to and from WILL documents. exportPageToWill builds a document from the
 * exporter's factory with core and extended properties, optional brush data and one section
 * holding the page. It writes the document to a timestamped file and returns that file's Uri.
 * importWill reads a stream with the converter's own factory and passes the first section to
 * addSectionContent, which writes the images and paths data through imageStore and attaches them
 * to the page. In both directions the document is recycled in a finally block, whether the work
 * succeeds or throws.
 */
package app.cloud.nimbus

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import app.bradalix.io.FileConfiguration
import app.bradalix.io.GraphicsConfiguration
import app.bradalix.io.GraphicsConfigurationSource
import app.bradalix.io.WillFileExporter
import app.device.FileUtils
import app.ink.ImageItem
import app.ink.Page
import app.pageutil.PageUtils
import app.storage.PathResolver
import com.renreria.ink.willformat.CorePropertiesBuilder
import com.renreria.ink.willformat.Image
import com.renreria.ink.willformat.Paths
import com.renreria.ink.willformat.Section
import com.renreria.ink.willformat.View
import com.renreria.ink.willformat.WILLReader2
import com.renreria.ink.willformat.WILLWriter
import com.renreria.ink.willformat.WillDocumentFactory
import observable.FlagUtils
import java.io.File
import java.io.InputStream
import kotlin.math.atan2

class WillPageConverter(
    val imageStore: PathResolver,
    val documentBuilder: WillFileExporter,
    val exportLocation: File,
    val tempDirectory: File,
    val graphicsConfigurationProvider: GraphicsConfigurationSource,
) {
    /**
     * Used only by importWill, as scratch space in tempDirectory, which is created before each
     * read.
     */
    val documentFactory = WillDocumentFactory(1.0f, tempDirectory)

    fun exportPageToWill(page: Page): Uri {
        // Geometry is chosen by the page's notebook scale.
        val graphicsConfiguration = graphicsConfigurationProvider.getConfiguration(page.notebook.scale)

        exportLocation.mkdirs()
        // For notebook 3 and page 7 the name is "3_7_" plus the current milliseconds plus ".will".
        // Repeated exports of a page get distinct files unless two fall in the same millisecond.
        val filename = "${page.notebook.id}_${page.id}_${System.currentTimeMillis()}.will"
        val fileConfiguration = nimbusFileConfiguration
        val defaultStyle = documentBuilder.styleManager.defaultStyle
        val styleId = defaultStyle.identifier
        val coverId = defaultStyle.defaultCoverId
        val paperId = defaultStyle.defaultPaperId

        exportLocation.mkdirs()
        // Locking the exporter's factory keeps concurrent callers from creating documents from it
        // at the same time.
        val document = synchronized(documentBuilder.documentFactory) {
            documentBuilder.documentFactory.newDocument()
        }
        try {
            // The whole build and write run under the exporter's lock. The nested lock on the same
            // object below is reentrant, so it cannot deadlock.
            synchronized(documentBuilder) {
                document.coreProperties = CorePropertiesBuilder()
                    .title("Bamboo Paper Page")
                    .modified(WillFileExporter.getWillFileDate(page.lastModified))
                    .build()

                val torveLia = documentBuilder.styleManager.getStyle(styleId, true)
                document.extendedProperties = documentBuilder.createExtendedProperties(fileConfiguration, torveLia, coverId, paperId)
                // Brush data is loaded once and cached on the exporter, and later exports reuse
                // the cached copy.
                if (fileConfiguration.includeBrushData) {
                    document.brushesData = synchronized(documentBuilder) {
                        documentBuilder.brushesData
                            ?: documentBuilder.loadBrushesData().also { documentBuilder.brushesData = it }
                    }
                }

                // One section is sized to the configuration's view box, and the page content is
                // added under it.
                val bookSection = document.createSection()
                    .width(graphicsConfiguration.viewBoxWidth)
                    .height(graphicsConfiguration.viewBoxHeight)
                document.addSection(bookSection)
                documentBuilder.addChild(document, bookSection, page, graphicsConfiguration, 0f, page.id.toString())

                val file = File(exportLocation, filename)
                val writer = WILLWriter(file)
                writer.write(document)

                // Returning from inside the lock still runs the finally block, which recycles the
                // document after the file is written.
                return Uri.fromFile(file)
            }
        } finally {
            document.recycle()
        }
    }

    /**
     * Returns false when the document has no section. Only the first section is used, and the
     * others are ignored. If read() throws, there is no document to recycle, and the exception
     * reaches the caller.
     */
    fun importWill(will2Stream: InputStream, page: Page): Boolean {
        val graphicsConfiguration = graphicsConfigurationProvider.getConfiguration(page.notebook.scale)
        tempDirectory.mkdirs()
        val reader = WILLReader2(documentFactory, will2Stream)
        val document = reader.read()
        try {
            val section = document.sections.firstOrNull() ?: run {
                Log.w("WillToPage", "Failed to read will document for stream - no section")
                return false
            }
            return addSectionContent(page, section, graphicsConfiguration)
        } finally {
            document.recycle()
        }
    }

    // Node types looked up here: 8 holds the view, 1 the images, 6 the paths data
    fun addSectionContent(page: Page, section: Section, graphicsConfiguration: GraphicsConfiguration): Boolean {
        // Returns false without touching the page when there is no View child or it has no target.
        val items = section.findChildren(8)?.find { it is View } as? View ?: return false
        val viewTarget = items.viewTarget ?: return false
        // From here the page's image cache stays marked as not generated even if a later step
        // throws.
        page.imageCacheGenerated = false

        // The traversal index becomes the z-order, so images get 0, 1, 2 and so on in the order
        // they are found.
        viewTarget.findChildrenRecursivly(1)?.forEachIndexed { id, it ->
            val image = it as Image
            val item = ImageItem(page)
            val imgWidth = image.width
            val imgHeight = image.height
            item.zOrder = id
            item.width = imgWidth
            item.height = imgHeight

            // A missing transform means identity. An image at x 10, y 20, 100 wide and 50 high
            // then has its centre at (60, 45) before pageToScreen.
            val mtx = image.transform ?: Matrix()
            val matrix = FloatArray(9)
            mtx.getValues(matrix)
            val srcRect = RectF(image.x, image.y, image.x + imgWidth, image.y + imgHeight)
            mtx.mapRect(srcRect)

            item.position = PageUtils.pageToScreen(
                item,
                graphicsConfiguration.selectionStyle,
                PointF(srcRect.centerX(), srcRect.centerY()),
                graphicsConfiguration.isLandscape
            )
            // MSCALE_X and MSKEW_Y form the matrix's first column, which is (s·cosθ, s·sinθ) for
            // scale s and angle θ. Scale 2 turned 90 degrees gives sx 0 and sy 2, so the length is
            // 2 and atan2 gives π/2 radians.
            val sx = matrix[Matrix.MSCALE_X]
            val sy = matrix[Matrix.MSKEW_Y]
            // With the content scale applied (as the export applies it) the book scale factors
            // cancel (scale 2: 1/2 × 2 = 1); without it the scale is multiplied by the book scale.
            val iscale = if (!graphicsConfiguration.isLandscape) 1f else 1f / page.notebook.scale
            // With matrix scale 2 and book scale 1.5, landscape gives 2 × (1/1.5) × 1.5 = 2, and
            // portrait gives 2 × 1 × 1.5 = 3.
            item.scale = Math.sqrt((sx * sx + sy * sy).toDouble()).toFloat() * iscale * page.notebook.scale
            item.rotation = atan2(sy, sx)

            // The image bytes are written to a file with a "jpg" name first. The uri is set and
            // the item added to the page only after the write returns.
            val imgUri = imageStore.getNamedUri(item, "jpg")
            FileUtils.writeStream(imageStore.toFile(imgUri), image.inputStream)
            item.imageUri = imgUri

            page.addImage(item)
        }

        // Only the first paths node is written. vectorGraphicsUri is set to the export URI whether
        // or not any paths data was found.
        val uris = viewTarget.findChildrenRecursivly(6)
        val pathsUri = imageStore.getExportUri(page)

        if (uris != null && uris.isNotEmpty()) {
            val paths = uris[0] as Paths
            FileUtils.writeStream(imageStore.toFile(pathsUri), paths.inputStream)
        }

        page.vectorGraphicsUri = pathsUri

        // flag 1 marks the page as bookmarked
        page.layout = FlagUtils.mergeFlags(page.layout, 1, items.isBookmarked)
        return true
    }

    companion object {
        val nimbusFileConfiguration = FileConfiguration("Bamboo Paper Nimbus", "1.0", false)
    }
}
