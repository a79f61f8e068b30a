package com.sysatec;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file paths off the main thread and tells its DeleteCompleteCallback, on the
 * main thread, whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCompleteCallback callback;

	public FileDeleteTask(DeleteCompleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... filepaths) {
		boolean gone = true;
		for (String filepath : filepaths) {
			File file = new File(filepath);
			gone &= file.delete() || !file.exists();
		}
		return gone;
	}

	@Override
	protected void onPostExecute(Boolean gone) {
		callback.onDeleteComplete(gone);
	}
}
