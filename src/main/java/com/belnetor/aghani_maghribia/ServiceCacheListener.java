package com.belnetor.aghani_maghribia;

/**
 * Listens to the service's store: broadcasts each status change as AudioCache STATUS_CHANGE and
 * hands it on to the listener given to the service's setListener.
 */
public class ServiceCacheListener implements CacheListener
{
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fileUri, DownloadStatus status)
	{
		service.broadcastStatusChange(fileUri, status);
		if (service.listener != null)
			service.listener.onStatusChanged(fileUri, status);
	}
}
