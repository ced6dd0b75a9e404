package com.belnetor.aghani_maghribia;

/**
 * What the store keeps for one URL.
 */
public class CacheItem
{
	public String path = "";
	public boolean cached;
	public DownloadStatus status = DownloadStatus.NONE;
	public int progress;

	/**
	 * The answer for a URL that the store does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
