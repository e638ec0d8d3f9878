package app.imports;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import app.storage.PathResolver;

/**
 * Files and URIs for an image brought in from the camera or the gallery: a new JPEG file in the
 * app's cache, shared with the camera app through the app's file provider.
 */
public final class ImageImportHelper {
    public final PathResolver pathResolver;

    public ImageImportHelper(PathResolver pathResolver) {
        this.pathResolver = pathResolver;
    }

    public File createImageFile(Context context) throws IOException {
        File dir = new File(pathResolver.getCacheDir(context), "import");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("image_", ".jpg", dir);
    }

    public Uri getShareableUri(Context context, File file) {
        return pathResolver.fromFile(context, file);
    }

    /**
     * True when a device policy forbids the camera.
     */
    public static boolean isCameraBlocked(Context context) {
        DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return policy != null && policy.getCameraDisabled(null);
    }
}
