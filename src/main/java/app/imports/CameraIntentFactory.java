/*
 * Builds, for one camera activity, an explicit capture intent that writes into outputFile through
 * the helper's shareable URI. The app's label rides along as EXTRA_TITLE, so the intents can be
 * sorted for the chooser.
 */
package app.imports;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import kotlin.jvm.functions.Function1;

/**
 * An IMAGE_CAPTURE intent for one camera activity, writing to the output file, with the app's
 * label in the chooser.
 */
public final class CameraIntentFactory implements Function1<ActivityInfo, Intent> {
    public final ImageImportHelper helper;
    public final Context context;
    public final File outputFile;
    public final PackageManager packageManager;

    public CameraIntentFactory(ImageImportHelper helper, Context context, File outputFile, PackageManager packageManager) {
        this.helper = helper;
        this.context = context;
        this.outputFile = outputFile;
        this.packageManager = packageManager;
    }

    @Override
    public Intent invoke(ActivityInfo activityInfo) {
        // Computed on each call, so every camera's intent points at the same output file.
        Uri output = helper.getShareableUri(context, outputFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // An explicit component, so the intent reaches only this camera activity and no chooser
        // opens inside it.
        intent.setClassName(activityInfo.packageName, activityInfo.name);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The camera needs write access to fill the content URI; read access is granted with it.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // IntentLabelComparator sorts by this extra.
        intent.putExtra(Intent.EXTRA_TITLE, String.valueOf(activityInfo.loadLabel(packageManager)));
        return intent;
    }
}
