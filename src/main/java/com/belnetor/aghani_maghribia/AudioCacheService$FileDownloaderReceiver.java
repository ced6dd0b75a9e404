package com.belnetor.aghani_maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache status changes and AudioCache broadcasts. URIs the
 * cache does not contain are ignored. service.cache is used without a null check; onDestroy
 * unregisters this receiver before clearing the cache.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.belnetor.aghani_maghribia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                String toPath = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.TO_PATH");
                service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        // A plain if rather than else-if. The action strings differ, so at most one branch runs.
        if ("com.belnetor.aghani_maghribia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                String toPath = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.TO_PATH");
                // Marked cached before the status changes, so a listener reacting to DOWNLOADED
                // sees the entry as cached.
                service.cache.setCached(fromUri, true);
                service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
                // The autoplay flag is the one download() put on the downloader's intent.
                boolean autoPlay = intent.getBooleanExtra("com.belnetor.aghani_maghribia.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoPlay);
            }
        } else
        if ("com.belnetor.aghani_maghribia.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FROM_URI");
            // Only the status changes here. No AudioCache broadcast is sent for a cancel.
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
                service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
        } else
        if ("com.belnetor.aghani_maghribia.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                service.cache.setStatus(fromUri, DownloadStatus.ERROR);
                String message = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.ERROR_MESSAGE");
                // A non-empty message is sent with the URL that failed. Otherwise the broadcast
                // carries an empty EXTRA_FILE.
                if (message != null && message.length() > 0)
                    service.broadcastErrorMessage(fromUri, message);
                else
                    service.broadcastError();
            }
        }
    }
}
