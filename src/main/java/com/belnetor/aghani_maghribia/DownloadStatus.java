package com.belnetor.aghani_maghribia;

/**
 * Where one cached URL stands. AudioCacheService broadcasts it by its name.
 */
public enum DownloadStatus
{
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
