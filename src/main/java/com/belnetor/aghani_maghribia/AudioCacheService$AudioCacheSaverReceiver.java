package com.belnetor.aghani_maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for the service's savingFile only. Saved, cancelled and failed
 * all end the save the same way and then start any load queued by requestLoad, so a failed save
 * never blocks switching files.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                // Cleared before loadCache is called, so the queued load starts from a state with
                // no save in flight.
                service.savingFile = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCache(service.pendingLoadFile);
                    // loadCache already clears a matching queued load. This also clears it when
                    // loadCache returns early.
                    service.pendingLoadFile = "";
                }
            }
        } else
            if ("com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            } else
                if ("com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FILENAME");
                    if (filename != null && filename.equals(service.savingFile)) {
                        service.broadcastError();
                        service.saving = false;
                        service.savingFile = "";
                        if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                            service.loadCache(service.pendingLoadFile);
                            service.pendingLoadFile = "";
                        }
                    }
                }
    }
}
