/*
 * Contract for import handlers: register a progress listener, then start an import from an intent.
 */
package app.bradalix.io;

import android.content.Intent;

public interface ImportController {
    void setListener(ProgressListener progressListener);

    void startImport(Intent intent, String text);
}
