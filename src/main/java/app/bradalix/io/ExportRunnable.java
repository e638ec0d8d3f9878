/*
 * Runs an exporter's runExport with the request intent and shared task; ExportFutureTask wraps it
 * so that completion triggers the result broadcast.
 */
package app.bradalix.io;

import android.content.Intent;

public final class ExportRunnable implements Runnable {

	public final BaseExporter exporter;
	public final Intent intent;
	public final ExportTask task;
	
	public ExportRunnable(BaseExporter exporter, Intent originalIntent, ExportTask task) {
		this.exporter = exporter;
		this.intent = originalIntent;
		this.task = task;
	}


	@Override
	public final void run() {
		exporter.runExport(intent, task);
	}

}
