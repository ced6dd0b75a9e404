package com.belnetor.aghani_maghribia;

/**
 * The listener that the loader receiver gives a freshly loaded store; it behaves as
 * ServiceCacheListener does for the receiver's service.
 */
public class ReceiverCacheListener extends ServiceCacheListener
{
	public ReceiverCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}
