package com.belnetor.aghani_maghribia;

/**
 * Per-URL cache entries: status, progress, path and whether the file is cached. Every status change
 * goes to the listener.
 */
public interface AudioCacheStore
{
	void setListener(CacheListener listener);

	CacheItem getItem(String fileUri);

	void setItem(String fileUri, int progress, DownloadStatus status);

	void setPath(String fileUri, String path);

	void setCached(String fileUri, boolean isCached);

	void setStatus(String fileUri, DownloadStatus status);

	void setProgress(String fileUri, int progress);

	/**
	 * The folder that holds the cached files.
	 */
	String getCachePath();

	String getPath(String fileUri);

	String getFileName(String fileUri);

	boolean isCached(String fileUri);

	boolean contains(String fileUri);

	DownloadStatus getStatus(String fileUri);

	/**
	 * A new path inside getCachePath() for the URL's file. It is not stored.
	 */
	String generatePath(String fileUri);
}
