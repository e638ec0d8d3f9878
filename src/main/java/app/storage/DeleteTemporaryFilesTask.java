/*
 * Queued DbTask that removes the temporary_files rows whose file_uri matches the given URIs,
 * inside one transaction; it returns null, so only success matters.
 */
package app.storage;

import java.util.List;

public final class DeleteTemporaryFilesTask extends BookDatabase.DbTask {
	public final BookDatabase owner;
	public final List files;

	public DeleteTemporaryFilesTask(BookDatabase owner, BookDatabase.BlockingResult callback, List files) {
		owner.super(callback);
		this.owner = owner;
		this.files = files;
	}

	@Override
	public final Object execute() {
		this.owner.deleteTemporaryFileRecords(this.files);
		return null;
	}
}
