package com.belnetor.aghani_maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Only results for the service's loadingFile are used, so a late
 * result for an earlier request is ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                // The loaded file becomes the save target for the next requestLoad and for
                // onDestroy.
                service.pendingSaveFile = filename;
                // Replaces the whole store, so the new object is given its own listener below.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.belnetor.aghani_maghribia.extra.AUDIO_CACHE");
                if (filename.equals(service.pendingLoadFile))
                    service.pendingLoadFile = "";
                service.cache.setListener(new ReceiverCacheListener(this));
                service.broadcastLoaded(filename);
                // The in-flight state is cleared only after listeners are told.
                service.loading = false;
                service.loadingFile = "";
            }
        } else
            if ("com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {
                    // On cancel or error, the previous cache and pendingSaveFile stay in place.
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else
                if ("com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FILENAME");
                    if (filename != null && filename.equals(service.loadingFile)) {
                        service.broadcastError();
                        service.loading = false;
                        service.loadingFile = "";
                    }
                }
    }
}
