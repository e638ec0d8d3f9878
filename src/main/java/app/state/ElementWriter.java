/*
 * Pushes local content back to cloud elements. writeElementData uploads the bytes of a local file
 * into an element and waits for the reply. The two static setters write element or document
 * metadata only when the value differs. The constructor gathers the storage services, builds a
 * DefaultRenderer from them, and reads the property name and file version strings from resources.
 */
package app.state;

import android.content.Context;
import android.net.Uri;

import com.renreria.bamboopapertab.R;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ImageElement;
import com.renreria.zushi.classes.InkSpaceElement;
import com.renreria.zushi.classes.PageDocument;

import app.storage.DataPersistence;
import app.storage.ImageStore;
import app.storage.PathResolver;
import app.storage.DefaultRenderer;
import app.storage.Renderer;
import app.torvelia.StyleManager;
import app.device.CancellationUtils;
import app.device.DeviceUtils;
import app.device.FileUtils;

import java.io.File;
import java.io.IOException;

public final class ElementWriter {
    public final boolean scaleEnabled;
    public final ImageStore filePersistence;
    public final StyleManager documentStore;
    public final String propertyName;
    public final String fileVersion;
    public final PathResolver pathResolver;
    public final DataPersistence dataPersistence;
    public final Renderer renderer;

    /**
     * The services are looked up by name, so the context must provide them under these names.
     */
    public ElementWriter(Context context) {
        this.filePersistence = (ImageStore)context.getSystemService("filePersistenceManager");
        this.documentStore = StyleManager.getInstance(context);
        this.pathResolver = (PathResolver)context.getSystemService("pathResolver");
        this.dataPersistence = (DataPersistence)context.getSystemService("dataPersistenceManager");
        this.renderer = new DefaultRenderer(this.pathResolver, this.filePersistence, this.dataPersistence);
        this.propertyName = context.getResources().getString(R.string.will_app_bp_property_name);
        this.fileVersion = context.getResources().getString(R.string.will_file_version);
        this.scaleEnabled = DeviceUtils.isDexModeNoExternal(context);
    }

    /**
     * Writes the value and returns true when the current one is missing or different, and returns
     * false when they are equal. For example, current "3" with value "3" gives false, while a null
     * current value gives true even when the new value is null too.
     */
    public static boolean setElementMetadata(ImageElement element, String key, String value) throws CloudError, InterruptedException {
        CancellationUtils.checkInterrupted();
        String current = element.getMetadata(key);
        boolean changed;
        if(current != null && current.equals(value)) {
            changed = false;
        } else {
            CancellationUtils.checkInterrupted();
            element.addMetaData(key, value);
            changed = true;
        }

        return changed;
    }

    /**
     * Same rule as setElementMetadata, applied to document metadata.
     */
    public static boolean setDocumentMetadata(PageDocument document, String key, String value) throws CloudError, InterruptedException {
        CancellationUtils.checkInterrupted();
        String current = document.getMetaData(key);
        boolean changed;
        if(current != null && current.equals(value)) {
            changed = false;
        } else {
            CancellationUtils.checkInterrupted();
            document.addMetaData(key, value);
            changed = true;
        }

        return changed;
    }

    /**
     * Uploads only when the URI resolves to a regular file, and does nothing for a missing one.
     * The call waits on the future's latch and rethrows any CloudError the future reports, while
     * an IOException from reading the file is printed and swallowed.
     */
    public final void writeElementData(Uri uri, InkSpaceElement element) throws CloudError, InterruptedException {
        CancellationUtils.checkInterrupted();
        File file = this.pathResolver.toFile(uri);
        if(file.isFile()) {
            CancellationUtils.checkInterrupted();
            CancellationUtils.checkInterrupted();

            try {
                byte[] bytes = FileUtils.readBytes(file);
                CloudResponseFuture future = new CloudResponseFuture();
                CancellationUtils.checkInterrupted();
                element.setData(bytes, future);
                future.latch.await();
                CloudError error = future.error;
                if(error != null) {
                    throw error;
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

    }
}
