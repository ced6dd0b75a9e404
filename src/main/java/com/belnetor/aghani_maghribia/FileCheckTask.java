package com.belnetor.aghani_maghribia;

import android.os.AsyncTask;

/**
 * Runs the callback's check of a file off the main thread and hands its answer back to the
 * callback on the main thread.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean>
{
	private final FileDeleteCallback callback;

	public FileCheckTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return callback.check(paths[0]);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onChecked(result);
	}
}
