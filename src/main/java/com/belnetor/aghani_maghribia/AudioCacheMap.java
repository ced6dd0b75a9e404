package com.belnetor.aghani_maghribia;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The store: one CacheItem per URL, in the order the URLs came. A setter adds the URL's entry when
 * it is not there yet. It travels to AudioCacheSaver and back from AudioCacheLoader as a
 * Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	/**
	 * Shared empty store. AudioCacheService.onCreate replaces it before anything is written.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Folder for the cached files, set by AudioCacheApplication at start.
	 */
	static String cachePath = "";

	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	private CacheItem item(String fileUri)
	{
		CacheItem item = items.get(fileUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fileUri, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public CacheItem getItem(String fileUri)
	{
		CacheItem item = items.get(fileUri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setItem(String fileUri, int progress, DownloadStatus status)
	{
		setProgress(fileUri, progress);
		setStatus(fileUri, status);
	}

	@Override
	public void setPath(String fileUri, String path)
	{
		item(fileUri).path = path;
	}

	@Override
	public void setCached(String fileUri, boolean isCached)
	{
		item(fileUri).cached = isCached;
	}

	@Override
	public void setStatus(String fileUri, DownloadStatus status)
	{
		item(fileUri).status = status;
		if (listener != null)
			listener.onStatusChanged(fileUri, status);
	}

	@Override
	public void setProgress(String fileUri, int progress)
	{
		item(fileUri).progress = progress;
	}

	@Override
	public String getCachePath()
	{
		return cachePath;
	}

	@Override
	public String getPath(String fileUri)
	{
		return getItem(fileUri).path;
	}

	@Override
	public String getFileName(String fileUri)
	{
		return new File(getPath(fileUri)).getName();
	}

	@Override
	public boolean isCached(String fileUri)
	{
		return getItem(fileUri).cached;
	}

	@Override
	public boolean contains(String fileUri)
	{
		return items.containsKey(fileUri);
	}

	@Override
	public DownloadStatus getStatus(String fileUri)
	{
		return getItem(fileUri).status;
	}

	/**
	 * A name not used before, ending in the name that the URL suggests.
	 */
	@Override
	public String generatePath(String fileUri)
	{
		return new File(cachePath, UUID.randomUUID() + "-" + URLUtil.guessFileName(fileUri, null, null)).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--)
			{
				CacheItem item = map.item(source.readString());
				item.path = source.readString();
				item.cached = source.readInt() != 0;
				item.status = DownloadStatus.valueOf(source.readString());
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
