package com.belnetor.aghani_maghribia;

import java.io.File;

/**
 * Removes a cached file for AudioCacheService.deleteFile through FileCheckTask. Once it is gone the
 * entry is uncached and READY and AudioCache DELETED is sent; a file that stays gives AudioCache
 * ERROR for the URL.
 */
public class FileDeleteCallback
{
	private final AudioCacheService service;
	private final String fromUri;
	private final String toPath;

	public FileDeleteCallback(AudioCacheService service, String fromUri, String toPath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	/**
	 * Runs off the main thread.
	 */
	boolean check(String path)
	{
		File file = new File(path);
		return file.delete() || !file.exists();
	}

	/**
	 * Runs on the main thread.
	 */
	void onChecked(boolean deleted)
	{
		if (deleted)
		{
			service.setCached(fromUri, false);
			service.setStatus(fromUri, DownloadStatus.READY);
			service.broadcastDeleted(fromUri, toPath);
		} else
			service.broadcastFileError(fromUri);
	}
}
