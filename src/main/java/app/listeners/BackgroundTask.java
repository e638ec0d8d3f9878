/*
 * Runs one of three jobs, chosen by kind. Kind 0 saves one JPEG Uri into a File through
 * MediaFilesKt. Kind 1 writes a Bitmap as PNG to the path the library controller resolves for a
 * Uri. Any other kind hands a Retrofit Response to a Callback. The three Object fields carry each
 * job's arguments untyped, and run casts them according to kind.
 */
package app.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.device.BitmapSaver;
import app.share.MediaFilesKt;
import com.renreria.bamboopapertab.controller.LibraryController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object second;
    public final Object third;
    public final Object first;

    /**
     * The second argument is stored in third and the third in second. For kind 0, obj is the
     * Context, obj2 the Uri and obj3 the File. For the other kinds, obj is the Call, obj2 the
     * Callback and obj3 the Response.
     */
    public BackgroundTask(Object obj, Object obj2, Object obj3, int i7) {
        this.kind = i7;
        this.first = obj;
        this.third = obj2;
        this.second = obj3;
    }

    /**
     * Fixes kind at 1, so run reads the Bitmap from second and the Uri from third.
     */
    public BackgroundTask(LibraryController libraryController, Bitmap bitmap, Uri uri) {
        this.kind = 1;
        this.first = libraryController;
        this.second = bitmap;
        this.third = uri;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i7 = this.kind;
        Object obj = this.third;
        Object obj2 = this.first;
        Object obj3 = this.second;
        switch (i7) {
            case 0:
                MediaFilesKt.saveAllToFiles((Context) obj2, new Uri[]{(Uri) obj}, new String[]{"image/jpeg"}, (File) obj3);
                return;
            case 1:
                LibraryController libraryController = (LibraryController) obj2;
                Uri uri = (Uri) obj;
                // The controller's pathResolver turns the Uri into a file path before saving, and
                // the format is always PNG.
                BitmapSaver.save((Bitmap) obj3, libraryController.pathResolver.toPath(uri), Bitmap.CompressFormat.PNG);
                return;
            default:
                Call call = (Call) obj2;
                Callback callback = (Callback) obj;
                Response response = (Response) obj3;
                // Delivers the result, or a failure if the call was canceled meanwhile.
                if (call.isCanceled()) {
                    callback.onFailure(call, new IOException("Canceled"));
                    return;
                } else {
                    callback.onResponse(call, response);
                    return;
                }
        }
    }
}
