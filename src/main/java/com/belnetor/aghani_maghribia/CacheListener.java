package com.belnetor.aghani_maghribia;

/**
 * Told of each status change in the store.
 */
public interface CacheListener
{
	void onStatusChanged(String fileUri, DownloadStatus status);
}
