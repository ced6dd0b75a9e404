package com.belnetor.aghani_maghribia;

import android.os.Binder;

/**
 * Returned by AudioCacheService.onBind; hands a bound caller the running service.
 */
public class ServiceBinder extends Binder
{
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service)
	{
		this.service = service;
	}

	public AudioCacheService getService()
	{
		return service;
	}
}
