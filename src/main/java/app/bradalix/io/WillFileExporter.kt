/*
 * Exports a notebook as a WILL document file and returns a file Uri for it. exportBook creates a
 * document from the shared factory and fills in core and extended properties. It can also attach
 * brush data, which is built once and kept in a cache. The whole book goes into a single section
 * with a background image, and each page that is not deleted becomes a group stacked vertically
 * below the one before. Each page group holds an images group and an ink paths group. The brush
 * cache is read and cleared only while holding this exporter's lock, the factory has its own lock,
 * and every document is recycled once the write ends, whether or not it succeeded.
 */
package app.bradalix.io

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import app.torvelia.TorveLia
import app.torvelia.StyleManager
import app.device.BitmapSaver
import app.ink.BrushSelection
import app.ink.Notebook
import app.ink.Page
import app.pageutil.PageUtils
import app.storage.DefaultRenderer
import app.storage.PathResolver
import com.renreria.bamboopapertab.R
import app.brush.config.ParticleBrushSpec as ParticleBrushDescriptor
import app.brush.config.ToolBrush
import com.renreria.ink.rasterization.ParticleBrush
import com.renreria.ink.serialization.BrushData
import com.renreria.ink.willformat.ContentType
import com.renreria.ink.willformat.CorePropertiesBuilder
import com.renreria.ink.willformat.ExtendedProperties
import com.renreria.ink.willformat.ExtendedPropertiesBuilder
import com.renreria.ink.willformat.Group
import com.renreria.ink.willformat.Image
import com.renreria.ink.willformat.Section
import com.renreria.ink.willformat.WILLFormatException
import com.renreria.ink.willformat.WILLWriter
import com.renreria.ink.willformat.WillDocument
import com.renreria.ink.willformat.WillDocumentFactory
import com.renreria.ink.willformat.xml.XMLParseException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Date
import java.util.LinkedList

/**
 * The file argument is used only to build the document factory, with 1.0f as its other argument.
 */
class WillFileExporter(
    val context: Context,
    val pathResolver: PathResolver,
    val pageGraphicsDataConverter: DefaultRenderer,
    val styleManager: StyleManager,
    val toolsModel: BrushSelection,
    file: File
) {
    val documentFactory: WillDocumentFactory = WillDocumentFactory(1.0f, file)
    /**
     * Brush data cached across exports: exportBook fills it on first use and reuses it afterwards
     * until clearBrushesData recycles it.
     */
    var brushesData: ArrayList<BrushData>? = null

    fun clearBrushesData() {
        // Uses the same monitor as exportBook, so an export in progress never sees the cached
        // items being recycled under it.
        synchronized(this) {
            if (brushesData != null) for (item in brushesData!!) item.recycle()
            brushesData = null
        }
    }

    /**
     * Builds one BrushData for each brush holder from index 0 up to the first null one. For
     * example, holders [a, b, null, c] yield two entries and c is never reached.
     */
    fun loadBrushesData(): ArrayList<BrushData> {
        val brushSelection = toolsModel
        val brushes = LinkedList<ToolBrush>()

        // The list size doubles as the next index to probe, so each loop step looks one slot
        // further.
        while (brushSelection.brushHolders[brushes.size] != null) {
            brushes.add(brushSelection.brushHolders[brushes.size])
        }

        val bd = ArrayList<BrushData>(brushes.size)
        for (brush in brushes) {
            // The spec is cast to the particle descriptor; any other spec type throws
            // ClassCastException here.
            val brushSpec = brush.spec as ParticleBrushDescriptor
            val bbrush = brushSpec.createBrush(context) as ParticleBrush

            val max = brushSpec.extraTexturePaths.size
            val bt = arrayOfNulls<Bitmap>(max)
            for (i in 0 until max) {
                bt[i] = ParticleBrushDescriptor.loadBitmap(context, brushSpec.extraTexturePaths[i])
            }

            val b = ParticleBrushDescriptor.loadBitmap(context, brushSpec.texturePath)
            // The extra textures go in the first array in path order, and the main texture goes
            // alone in a one-element second array.
            val data = BrushData(bbrush, bt, arrayOf(b))
            // The created brush is disposed only after BrushData has been constructed from it.
            bbrush.dispose()

            bd.add(data)
        }
        return bd
    }

    /**
     * Builds, writes and recycles one document per call. IO, format and XML errors propagate to
     * the caller after the finally block recycles the document.
     */
    @Throws(IOException::class, WILLFormatException::class, XMLParseException::class)
    fun exportBook(
        book: Notebook,
        bookName: String,
        outputDir: File,
        filename: String,
        config: GraphicsConfiguration,
        willFileConfiguration: FileConfiguration,
        progressListener: SelectionStyle.ProgressListener?
    ) : Uri {
        outputDir.mkdirs()

        // Document creation is serialized on the factory, not on this, so it does not take the
        // export lock.
        val document = synchronized(documentFactory) { documentFactory.newDocument() }

        try {
            // The build and the write run under this exporter's lock, which also guards
            // brushesData.
            return synchronized(this) {
                val coreProperties = CorePropertiesBuilder()
                    .title(bookName)
                    .modified(getWillFileDate(book.nimbusLastModified))
                    .build()
                document.coreProperties = coreProperties
                val torveLia: TorveLia = styleManager.getStyle(book.bookId, true)

                val extProps = createExtendedProperties(willFileConfiguration, torveLia, book.width, book.height)
                document.extendedProperties = extProps

                if(willFileConfiguration.includeBrushData) {
                    // Loads the brushes only when the cache is empty; later exports that include
                    // brush data reuse the same list.
                    document.brushesData =
                        brushesData ?: loadBrushesData().also { brushesData = it }
                }

                // A single section sized to the view box holds every page.
                val section = document.createSection()
                    .width(config.viewBoxWidth)
                    .height(config.viewBoxHeight)

                section.backgroundImage = document
                    .createImage(
                        createBackgroundImage(book, torveLia, config),
                        ContentType.IMAGE_JPEG
                    )
                    .x(0f)
                    .y(0f)
                    .width(config.viewBoxWidth)
                    .height(config.viewBoxHeight)
                document.addSection(section)

                // Deleted pages are dropped before indexing, so offsets leave no gaps. With a view
                // box height of 1000, the third kept page starts at y 2000.
                val allPages = book.pages.filter { !it.deleted }
                for((i, page) in allPages.withIndex()) {
                    addChild(
                        document,
                        section,
                        page,
                        config,
                        i * config.viewBoxHeight,
                        context.getString(R.string.will_group_id, i)
                    )
                    if (progressListener != null) {
                        // Progress after each page is (i + 1) / book.pageCount; for example, the
                        // first page of 4 reports 0.25.
                        progressListener.onProgress((i + 1).toFloat() / book.pageCount)
                    }
                }

                val outputFile = File(outputDir, filename)
                val output = WILLWriter(
                    outputFile
                )
                output.write(document)
                Uri.fromFile(outputFile)
            }
        }
        finally {
            // Runs on both success and failure, so the document's resources are released even if
            // writing throws.
            document.recycle()
        }
    }
    
    /**
     * Adds one page to the section as a group with the given id, translated down by offset. It
     * holds an images group and a paths group, both using config.transform, and a view targeting
     * the group is added to the section just before the group itself.
     */
    @Throws(IOException::class, WILLFormatException::class)
    fun addChild(
        document: WillDocument,
        section: Section,
        page: Page,
        config: GraphicsConfiguration,
        offset: Float,
        groupId: String
    ) {
        val parentMatrix = Matrix()
        parentMatrix.setTranslate(0f, offset)
        val parentGroup = document.createGroup()
            .id(groupId)
            .transform(parentMatrix)
        val imagesGroup = document.createGroup()
        imagesGroup.transform = config.transform
        val images = page.images
        if (images != null) {
            for (image in images) {
                if (image.deleted) {
                    // Deleted images are logged and skipped rather than failing the export.
                    Log.w(
                        "WillFileGeneration",
                        "Attempt to add a deleted image " + image.pageImageId + " to WILL document!"
                    )
                    continue
                }
                val imageFile = pathResolver.toFile(image.imageUri)

                val willImage: Image
                // The stream is closed by use as soon as the image has been created from it.
                FileInputStream(imageFile).use {
                    willImage = document.createImage(it, ContentType.IMAGE_JPEG)
                }

                val notebookScale = image.pageObject.notebook.scale
                val pageCoord = PageUtils.screenToPage(
                    image, config.selectionStyle, config.isLandscape
                )
                val factor: Float = PageUtils.getEffectiveScale(image, config.isLandscape)

                val width = image.width
                val height = image.height
                val rotation = image.rotation

                val willMatrix = Matrix()
                // The rotation is stored in radians and converted to degrees, so π/2 becomes 90.
                // Rotation and scaling both pivot on the image's page coordinate.
                willMatrix.postRotate(
                    (rotation * (360 / (2 * Math.PI))).toFloat(),
                    pageCoord.x,
                    pageCoord.y
                )
                // For example, an effective scale of 2 on a notebook scale of 0.5 gives 4.
                val scale = factor / notebookScale
                willMatrix.postScale(scale, scale, pageCoord.x, pageCoord.y)

                // The position is offset by half the size, so before the transform the image is
                // centred on pageCoord.
                willImage.setX(pageCoord.x - width / 2f)
                willImage.setY(pageCoord.y - height / 2f)
                willImage.setWidth(width)
                willImage.setHeight(height)
                willImage.setTransform(willMatrix)

                imagesGroup.addChild(willImage)
            }
        }

        parentGroup.addChild(imagesGroup)

        pageGraphicsDataConverter.renderInBox(page, config.pageRect)

        val pathsGroup = document.createGroup()
        pathsGroup.transform = config.transform

        val vectors = File(pathResolver.toPath(page.vectorGraphicsUri))
        // When the vector file is missing, the paths group is still added but stays empty.
        if (vectors.exists()) {
            try {
                FileInputStream(vectors).use {
                    val willPaths: Group = document.createPaths(it)
                    // The paths get an identity transform; their placement comes from pathsGroup
                    // and the parent group.
                    willPaths.transform(Matrix())
                    pathsGroup.addChild(willPaths)
                }
            } catch (e: IOException) {
                Log.e("WillFileGeneration", "$page Failed to add vectors to will document for page ")
            }
        }

        parentGroup.addChild(pathsGroup)

        val view = document.createView()
        view.viewTarget(parentGroup)
        section.addChild(view)
        section.addChild(parentGroup)
    }
    
    /**
     * Decodes the paper resource chosen from the notebook height, with density scaling turned off,
     * and resizes it by config.scale times notebook.scale into a bitmapWidth by bitmapHeight
     * rectangle. For example, config.scale 2 and notebook.scale 0.5 give a factor of 1.
     */
    fun createBackgroundImage(
        notebook: Notebook,
        torveLia: TorveLia,
        config: GraphicsConfiguration
    ): Bitmap {
        val backgroundId = torveLia.getPaperResId(notebook.height)
        val opts = BitmapFactory.Options()
        opts.inDither = true
        opts.inScaled = false
        val background = BitmapFactory.decodeResource(context.resources, backgroundId, opts)
        val scale: Float = config.scale
        val bkgScale = scale * notebook.scale
        val backgroundWidth: Int = config.bitmapWidth
        val backgroundHeight: Int = config.bitmapHeight
        val params = BitmapSaver.TransformParams.create(
            background,
            bkgScale,
            Rect(0, 0, backgroundWidth, backgroundHeight)
        )
        return BitmapSaver.transformBitmap(params)
    }
    
    /**
     * Looks up the cover and paper by the given ids and builds the template text from the style
     * name, the paper name and the cover name, alongside the application name and version.
     */
    fun createExtendedProperties(
        fileConfig: FileConfiguration,
        torveLia: TorveLia,
        coverId: Int,
        paperId: Int
    ): ExtendedProperties {
        val cover = torveLia.findCover(coverId)
        val paper = torveLia.findPaper(paperId)
        return ExtendedPropertiesBuilder()
            .application(fileConfig.applicationName)
            .appVersion(fileConfig.applicationVersion)
            .template(
                context.getString(
                    R.string.will_app_property_template,
                    torveLia.styleName,
                    paper.name,
                    cover.name
                )
            )
            .build()
    }
    
    companion object {
        /**
         * The given timestamp as a date, never going below the epoch; CoreProperties writes it in UTC.
         */
        @JvmStatic
        fun getWillFileDate(lastModified: Long): Date {
            return Date(if (lastModified < 0L) 0L else lastModified)
        }
    }
}
