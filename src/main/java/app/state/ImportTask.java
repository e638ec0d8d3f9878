/*
 * Runs one import through the service and turns failures into result codes on the result intent
 * instead of letting them escape.
 */
package app.state;

import android.content.Intent;
import android.util.Log;

import com.renreria.bamboopapertab.cloud.BookContentGenerationService;

public final class ImportTask implements Runnable {

    public final BookContentGenerationService s;
    public final Intent i;
    public final Intent r;

    public ImportTask(final BookContentGenerationService service, final Intent intent, Intent resultIntent) {
        s = service;
        i = intent;
        r = resultIntent;
    }

    @SuppressWarnings("all")
    @Override
    public void run() {
        try {
            BookContentGenerationService.runImport(s, i, r);
        } catch (InterruptedException e) {
            Log.e("ContentGenService", "handleImportRequest failed!", e);
            r.putExtra("result_code", 8);
        } catch (Exception e2) {
            Log.e("ContentGenService", "handleImportRequest failed!", e2);
            r.putExtra("result_code", 4);
        }
    }
}
