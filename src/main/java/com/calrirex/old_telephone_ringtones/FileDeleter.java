package com.calrirex.old_telephone_ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on it whether the file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean isSuccess);
	}

	private final DeleteResultListener listener;

	public FileDeleter(final DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is deleted. The result is false when the file did not exist or could
		// not be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		// Runs on the main thread after doInBackground.
		listener.onResult(deleted);
	}
}
