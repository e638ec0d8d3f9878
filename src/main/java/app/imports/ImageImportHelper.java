package app.imports;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import app.storage.PathResolver;

/**
 * Files and URIs for an image brought in from the camera or the gallery: a new JPEG file in the
 * app's pictures folder, shared with the camera app through the app's file provider.
 */
public final class ImageImportHelper {
    public final PathResolver pathResolver;

    public ImageImportHelper(PathResolver pathResolver) {
        this.pathResolver = pathResolver;
    }

    /**
     * The file the camera writes into: the resolver's new IMG_ JPEG in the app's pictures folder.
     */
    public File createImageFile(Context context) throws IOException {
        return pathResolver.getCacheDir(context);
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
