package app.bradalix.io;

import com.renreria.bamboopapertab.bradalix.BradaLixService;

import app.broadcast.LocalBroadcasts;

import java.util.concurrent.FutureTask;

/**
 * Finishes a job after success, failure or cancellation, always broadcasting task.result.
 */
public final class ExportFutureTask extends FutureTask<String> {

	public final BaseExporter exporter;
	public final ExportTask task;
	public final ProgressListener listener;
	
	public ExportFutureTask(BaseExporter exporter, ExportRunnable runnable, ExportTask task, ProgressListener listener) {
		super(runnable, "completed");
		this.exporter = exporter;
		this.task = task;
		this.listener = listener;
	}


	@Override
	public final void done() {
		if(isCancelled()) {
			// 8 is the same code ImportRunnable sets for InterruptedException.
			task.setResultCode(8);
		}
		exporter.bookManager.setLastServiceResult(task.result.getIntExtra("result_code", -1));
		exporter.bookManager.setShareUri(task.result.getData());
		LocalBroadcasts.getInstance(exporter.context).sendBroadcast(task.result);
		// A non-null listener is cast to BradaLixService, so only that type may be passed in.
		// The service is stopped after the result is sent.
		if(listener != null) {
			BradaLixService service = (BradaLixService) listener;
			service.stopSelfNow();
		}
	}
}
