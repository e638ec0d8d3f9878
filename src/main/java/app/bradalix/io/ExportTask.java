/*
 * Holds one export's state and the result Intent sent when it finishes, which carries result_code
 * -1 until a code is set.
 */
package app.bradalix.io;

import android.content.Intent;

import app.ink.Notebook;

import java.io.File;
import java.util.concurrent.FutureTask;

public final class ExportTask {

	public long startTime = -1L;
	public Notebook book;
	public File exportFolder;
	public FutureTask<String> future;
	public Intent result;
	
	public ExportTask(String broadcastAction) {
		result = new Intent(broadcastAction);
		result.putExtra("result_code", -1);
	}

	
	public final void setBook(Notebook book) {
		this.book = book;
		// Also tags the result Intent with the book id.
		result.putExtra("book_id", book.id);
	}
	
	public final void setResultCode(int errorCode) {
		result.putExtra("result_code", errorCode);
	}
}
