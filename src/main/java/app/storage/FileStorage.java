package app.storage;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import app.ink.ImageItem;
import app.ink.Page;

import androidx.core.content.FileProvider;

import com.renreria.bamboopapertab.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Resolves app uris whose scheme names a root folder. The scheme-specific part is a path relative
 * to that root. Every scheme a builder below uses needs an entry in rootFolders, or toFile()
 * throws.
 */
public final class FileStorage implements PathResolver {
    /**
     * Application root folder where all files will be placed
     */
    public final File filesDir;
    /**
     * Map of file roots where particular scheme is used
     */
    public final HashMap<String, File> rootFolders = new HashMap<>();

    public String libraryDirName;
    public String bookDirFormat;
    public String legacyImageFormat;
    public String snapshotFormat;
    public String vectorGraphicsFormat;
    public String bpvgVectorGraphicsFormat;
    public String rasterGraphicsFormat;
    public String thumbFormat;
    public String embeddedImageFormat;
    public String undoCacheFormat;
    public String undoCacheDirName;
    public String copyPasteImageFormat;
    public String copyPasteSnapshotFormat;
    public String copyPasteThumbFormat;
    public String copyPasteVectorsFormat;
    public String copyPasteGraphicsFormat;
    public String copyPasteTmpDirName;
    public String importTmpDirName;
    public String exportTmpDirName;
    public String saveTmpDirName;
    public String saveTmpFormat;

    public FileStorage(Context context) {
        filesDir = context.getFilesDir();

        // Templates come from string resources. Each must take the arguments its builder passes,
        // in that order; copy-paste formats get notebookId, timeMs, then pageNumber, or
        // snapshotIndex and imageId for images.
        Resources res = context.getResources();
        // book files
        libraryDirName = res.getString(R.string.dname_library);
        bookDirFormat = res.getString(R.string.fname_template_book_dir);
        legacyImageFormat = res.getString(R.string.fname_template_legacy_image);
        snapshotFormat = res.getString(R.string.fname_template_snapshot);
        vectorGraphicsFormat = res.getString(R.string.fname_template_vector_graphics);
        bpvgVectorGraphicsFormat = res.getString(R.string.fname_template_bpvg_vector_graphics);
        rasterGraphicsFormat = res.getString(R.string.fname_template_raster_graphics);
        thumbFormat = res.getString(R.string.fname_template_thumb);
        embeddedImageFormat = res.getString(R.string.fname_template_embeded_image);

        // temp files
        undoCacheFormat = res.getString(R.string.fname_template_undo_cache);
        undoCacheDirName = res.getString(R.string.dname_undo_cache);
        copyPasteImageFormat = res.getString(R.string.fname_template_copy_paste_image);
        copyPasteSnapshotFormat = res.getString(R.string.fname_template_copy_paste_snapshot);
        copyPasteThumbFormat = res.getString(R.string.fname_template_copy_paste_thumb);
        copyPasteVectorsFormat = res.getString(R.string.fname_template_copy_paste_vectors);
        copyPasteGraphicsFormat = res.getString(R.string.fname_template_copy_paste_graphics);
        copyPasteTmpDirName = res.getString(R.string.dname_copy_paste_tmp_dir);
        importTmpDirName = res.getString(R.string.dname_import_tmp_dir);
        exportTmpDirName = res.getString(R.string.dname_export_tmp_dir);
        saveTmpDirName = res.getString(R.string.dname_save_tmp_dir);
        saveTmpFormat = res.getString(R.string.fname_template_save_tmp);

        // ---------------------------- map scheme roots to corresponding folders --------------
        rootFolders.put("book", filesDir);
        // Scheme keys must match the builders' spellings exactly, including embededImage; a
        // missing key makes toFile() throw.
        rootFolders.put("imageSnapshot", filesDir);
        rootFolders.put("thumb", filesDir);
        rootFolders.put("legacyImage", filesDir);
        rootFolders.put("vectorGraphics", filesDir);
        rootFolders.put("rasterGraphics", filesDir);
        rootFolders.put("embededImage", filesDir);

        rootFolders.put("undoCache", filesDir);
        rootFolders.put("copyPasteTemp", filesDir);
        rootFolders.put("cover", filesDir);
        rootFolders.put("backCover", filesDir);
        rootFolders.put("importTemp", filesDir);
        rootFolders.put("rasterGraphicsTemp", filesDir);
        rootFolders.put("vectorGraphicsTemp", filesDir);
        rootFolders.put("thumbTemp", filesDir);
        rootFolders.put("imageSnapshotTemp", filesDir);
    }

    /**
     * Checks run in this order because each dereferences the one before. Any gap throws
     * IllegalArgumentException before a uri is built.
     */
    public static void checkPageValid(Page page) {
        if (page == null) {
            throw new IllegalArgumentException("Need valid page to generate page or image uri");
        }
        if (page.notebook == null) {
            throw new IllegalArgumentException("Page must have valid book to generate page or image uri");
        }
        if (page.notebook.imageUri == null) {
            throw new IllegalArgumentException("Book must have valid uri to generate page or image uri");
        }
    }

    // generates and returns unique uri
    public static Uri createPageUri(String scheme, String format, Page page) {
        // The format gets only a random UUID, so it must need no more than one argument. Each call
        // gives a new name under the path held in the notebook's cover uri.
        checkPageValid(page);
        // get unique page file name
        String name = String.format(format, UUID.randomUUID().toString());

        return Uri.fromParts(scheme,
                new File(page.notebook.imageUri.getSchemeSpecificPart(), name).getPath(), null);
    }

    /**
     * @return File object that points to root files directory
     */
    @Override
    public File getWorkDir() {
        return filesDir;
    }

    /**
     * Returns notebook cover uri
     */
    @Override
    public Uri getRootUri() {
        return Uri.fromParts("cover", "cover.png", null);
    }

    /**
     * @return uri of the undo cache directory
     */
    @Override
    public Uri getTrashUri() {
        return Uri.fromParts("undoCache", undoCacheDirName, null);
    }

    @Override
    public boolean isLocalUri(Uri uri) {
        // Only the imageSnapshot scheme counts, not imageSnapshotTemp.
        return "imageSnapshot".equals(uri.getScheme());
    }

    /**
     * @return true if uri uses the embedded image scheme
     */
    @Override
    public boolean exists(Uri uri) {
        return "embededImage".equals(uri.getScheme());
    }

    /**
     * @return true if uri uses one of the snapshot or raster graphics schemes
     */
    @Override
    public boolean canRead(Uri uri) {
        String scheme = uri.getScheme();
        return "imageSnapshot".equals(scheme) ||
                "imageSnapshotTemp".equals(scheme) ||
                "rasterGraphics".equals(scheme) ||
                "rasterGraphicsTemp".equals(scheme);
    }

    /**
     * @return uri notebook-scoped thumbnail representation
     */
    @Override
    public Uri getThumbUri(Page page) {
        return createPageUri("thumb", thumbFormat, page);
    }

    /**
     * @return uri notebook-scoped snapshot representation
     */
    @Override
    public Uri getSnapshotUri(Page page) {
        return createPageUri("imageSnapshot", snapshotFormat, page);
    }

    /**
     * @return uri notebook-scoped vector graphics representation
     */
    @Override
    public Uri getPageUri(Page page) {
        return createPageUri("vectorGraphics", vectorGraphicsFormat, page);
    }

    /**
     * @return uri of an embedded image in the notebook folder of the image's page
     */
    @Override
    public Uri getNamedUri(ImageItem image, String mimeType) {
        checkPageValid(image.pageObject);
        // The format receives the UUID first, then the mime type.
        String filename = String.format(embeddedImageFormat, UUID.randomUUID().toString(), mimeType);
        return Uri.fromParts("embededImage",
                new File(image.pageObject.notebook.imageUri.getSchemeSpecificPart(), filename).getPath(),
                null);
    }

    /**
     * @return uri notebook-scoped legacy image representation
     */
    @Override
    public Uri getImageUri(Page page) {
        return createPageUri("legacyImage", legacyImageFormat, page);
    }

    /**
     * @return uri notebook-scoped raster graphics representation
     */
    @Override
    public Uri getMaskUri(Page page) {
        return createPageUri("rasterGraphics", rasterGraphicsFormat, page);
    }

    @Override
    public Uri getExportUri(Page page) {
        return createPageUri("vectorGraphics", vectorGraphicsFormat, page);
    }

    /**
     * @return unique uri in the save temp directory for the given scheme
     */
    public Uri createTempUri(String scheme) {
        // Temp names sit under saveTmpDirName, not a notebook folder, so no page is checked.
        String name = String.format(saveTmpFormat, UUID.randomUUID().toString());
        return Uri.fromParts(scheme,
                new File(saveTmpDirName, name).getPath(), null);
    }

    /**
     * @return uri of temp raster graphics data
     */
    @Override
    public Uri getTmpUri() {
        return createTempUri("rasterGraphicsTemp");
    }

    /**
     * @return uri of temp snapshot data
     */
    @Override
    public Uri getDocUri() {
        return createTempUri("imageSnapshotTemp");
    }

    /**
     * @return temp uri of vector graphics data
     */
    @Override
    public Uri getSharedUri() {
        return createTempUri("vectorGraphicsTemp");
    }

    /**
     * @return temp uri of thumbnail data
     */
    @Override
    public Uri getPreviewUri() {
        return createTempUri("thumbTemp");
    }

    /**
     * @return unique uri of a new book directory in the library
     */
    @Override
    public Uri getBaseUri() {
        String name = String.format(bookDirFormat, UUID.randomUUID().toString());
        return Uri.fromParts("book",
                new File(libraryDirName, name).getPath(), null);
    }

    @Override
    public Uri getDefaultUri() {
        // The name comes from System.nanoTime() rather than a UUID.
        String name = String.format(undoCacheFormat, System.nanoTime());
        return Uri.fromParts("undoCache",
                new File(undoCacheDirName, name).getPath(), null);
    }

    /**
     * Copy&paste graphics
     *
     * @return temp uri of target data (bitmap format)
     */
    @Override
    public Uri buildEntryUri(long timeMs, int pageNumber, long notebookId) {
        String name = String.format(copyPasteGraphicsFormat, notebookId, timeMs, pageNumber);
        return Uri.fromParts("copyPasteTemp",
                new File(copyPasteTmpDirName, name).getPath(), null);
    }

    /**
     * Copy&paste vectors
     *
     * @return temp uri of target data (vector format)
     */
    @Override
    public Uri buildTextUri(long timeMs, int pageNumber, long notebookId) {
        String name = String.format(copyPasteVectorsFormat, notebookId, timeMs, pageNumber);
        return Uri.fromParts("copyPasteTemp",
                new File(copyPasteTmpDirName, name).getPath(), null);
    }

    /**
     * Copy&paste snapshot
     *
     * @return temp uri of target snapshot data
     */
    @Override
    public Uri buildLayerUri(long timeMs, int pageNumber, long notebookId) {
        String name = String.format(copyPasteSnapshotFormat, notebookId, timeMs, pageNumber);
        return Uri.fromParts("copyPasteTemp",
                new File(copyPasteTmpDirName, name).getPath(), null);
    }

    /**
     * Copy&paste image
     *
     * @return temp uri of target media data
     */
    @Override
    public Uri getItemUri(ImageItem item, int snapshotIndex, long timeMs, long notebookId) {
        checkPageValid(item.pageObject);
        // Image copies are keyed by notebook, time, snapshot index and image id. The page check
        // only guards item.page.
        String name = String.format(copyPasteImageFormat, notebookId, timeMs, snapshotIndex, item.pageImageId);
        return Uri.fromParts("copyPasteTemp",
                new File(copyPasteTmpDirName, name).getPath(), null);
    }

    /**
     * Copy&paste thumbnail
     *
     * @return temp uri of target thumb data
     */
    @Override
    public Uri buildStrokeUri(long timeMs, int pageNumber, long notebookId) {
        String name = String.format(copyPasteThumbFormat, notebookId, timeMs, pageNumber);
        return Uri.fromParts("copyPasteTemp",
                new File(copyPasteTmpDirName, name).getPath(), null);
    }

    /**
     * @return uri of the copy&paste temp directory
     */
    /**
     * @return uri of the undo cache folder
     */
    @Override
    public Uri getCacheUri() {
        return Uri.fromParts("undoCache", undoCacheDirName, null);
    }

    @Override
    public Uri getDownloadUri() {
        return Uri.fromParts("copyPasteTemp", copyPasteTmpDirName, null);
    }

    @Override
    public Uri fromFile(Context context, File file) {
        return androidx.core.content.FileProvider.getUriForFile(context, "com.renreria.bamboopapertab.fileprovider", file);
    }

    @Override
    public File toFile(Uri uri) {
        // A thumb uri with path lib/b/t.png resolves to filesDir/lib/b/t.png. Unknown schemes
        // throw RuntimeException.
        File file = rootFolders.get(uri.getScheme());
        if (file != null) {
            return new File(file, uri.getSchemeSpecificPart());
        }

        throw new RuntimeException("Could not find root folder for uri " + uri);
    }

    @Override
    public String toPath(Uri uri) {
        // The result is a bare absolute path with no scheme.
        return Uri.parse(toFile(uri).getAbsolutePath()).toString();
    }

    /**
     * @return export directory under the internal files dir, or null if it can't be created
     */
    @Override
    public File getNamedFile(Context context, String path) {
        return resolveShareDir(context.getFilesDir(), path);
    }

    @Override
    public File getFilesDir(Context context) {
        // Uses an internal share folder when external storage is not mounted.
        String dirStatus = Environment.getExternalStorageState();
        // if external files directory is not available
        if (!Environment.MEDIA_MOUNTED.equals(dirStatus)) {
            String publicDir = context.getResources().getString(R.string.file_provider_internal_share_folder);
            return new File(context.getFilesDir(), publicDir);
        }

        String publicDir = context.getResources().getString(R.string.file_provider_external_share_folder);
        return new File(context.getExternalFilesDir(null), publicDir);
    }

    @Override
    public String getAuthority(Context context) {
        return Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.app_gallery_folder);
    }

    @Override
    public File getFileIn(Context context, String path) {
        return resolveShareDir(context.getExternalFilesDir(null), path);
    }

    @Override
    public File getCacheDir(Context context) {
        // The name has one-second resolution in Locale.ROOT, so two calls within the same second
        // return the same file. When external files are unavailable the folder is an internal
        // share folder.
        String filename = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss'.jpg'", Locale.ROOT).format(new Date());
        File mediaFolder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (mediaFolder == null) {
            String publicDir = context.getResources().getString(R.string.file_provider_internal_share_folder);
            mediaFolder = new File(context.getFilesDir(), publicDir);
        }
        // The mkdirs() result is ignored, so the returned file's folder may still be missing.
        if (!mediaFolder.exists()) {
            // create directory in case it doesn't exist
            //noinspection ResultOfMethodCallIgnored
            mediaFolder.mkdirs();
        }
        return new File(mediaFolder, filename);
    }

    /**
     * Returns root/exportTmpDirName, or root/exportTmpDirName/path when path is given, creating it
     * as needed. Returns null when root is null or the directory can't be created.
     */
    public File resolveShareDir(File root, String path) {
        File resolved = null;
        if (root != null) {
            File publicDir = new File(root, exportTmpDirName);
            if (path != null) {
                publicDir = new File(publicDir, path);
            }
            if (publicDir.isDirectory() || publicDir.mkdirs()) {
                resolved = publicDir;
            }
        }
        return resolved;
    }

    /**
     * @return app gallery folder, or <code>null</code> if external storage is not mounted;
     * must not be called on API level 29 or higher
     */
    @Override
    public File getExternalDir(Context context) {
        // Public external storage paths are refused from API 29 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            throw new UnsupportedOperationException("This method should not be called on API level 29 or higher");
        }
        File resolved = null;
        String dirStatus = Environment.getExternalStorageState();
        // if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(dirStatus)) {
            String publicDir = context.getString(R.string.app_gallery_folder);
            // check public picture directory
            File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File mediaDir = new File(picDir, publicDir);
            // If the gallery folder can't be created, a path under the external storage root is
            // returned without being created or checked.
            if (mediaDir.exists() || mediaDir.mkdirs()) {
                resolved = mediaDir;
            } else {
                // fall back on the external storage root
                File rootDir = Environment.getExternalStorageDirectory();
                resolved = new File(rootDir, publicDir);
            }
        }
        return resolved;
    }
}
