/*
 * Deletes the paths on a background thread and reports through the callback on the main thread.
 * The result is true only when every delete call succeeded.
 */
package com.dranenix.voicesofmlbb;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onDeleteResult(boolean successful);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean successful = true;
		for (String path : paths) {
			// A failure does not stop the loop, so the remaining paths are still tried. A path
			// that no longer exists also counts as a failure, since File.delete returns false for
			// it. With no paths at all the result is true.
			if (!new File(path).delete()) {
				successful = false;
			}
		}
		return successful;
	}

	@Override
	protected void onPostExecute(Boolean successful) {
		callback.onDeleteResult(successful);
	}
}
