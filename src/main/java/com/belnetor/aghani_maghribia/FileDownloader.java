/*
 * Downloads one URL per queued intent to a file, running on the IntentService worker thread and
 * reporting the outcome through broadcasts. onStartCommand runs on the main thread for every start
 * request, before the intent is queued. It handles cancel requests by setting the cancelled flags.
 * onHandleIntent then takes intents one at a time, reads the extras and calls downloadFile.
 * downloadFile holds a Wi-Fi lock while HttpDownloadUtils streams the data through a
 * DownloadProgressReporter. currentUri, cancelled and progressReporter are shared between the two
 * threads.
 */
package com.belnetor.aghani_maghribia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the worker thread and read by onStartCommand on the main thread, so it is
     * volatile so that a cancel sees the download in progress.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    /**
     * Replaced for each download. onStartCommand and onDestroy set its cancelled flag to stop a
     * transfer that is already running.
     */
    DownloadProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so that the service stops once
        // the downloads before it are done.
        if ("com.belnetor.aghani_maghribia.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset for every intent, so a cancel only affects the download running when it arrived,
        // not later queued ones.
        cancelled = false;
        this.currentUri = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.belnetor.aghani_maghribia.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra("com.belnetor.aghani_maghribia.extra.OVERWRITE", true);
        if (this.currentUri == null || toPath == null) {
            // currentUri may itself be null here, so the ERROR broadcast can carry a null
            // FROM_URI.
            broadcastError(this.currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = downloadFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting);
        // Cancellation is checked before success, so no DOWNLOADED broadcast is sent once the flag
        // is set, even when a file came back. A null file without cancel needs no broadcast here,
        // because downloadFile already sent ERROR.
        if (cancelled) {
            broadcastCancelled(this.currentUri);
        }
        else if (file != null) {
            boolean autoplay = intent.getBooleanExtra("com.belnetor.aghani_maghribia.extra.AUTOPLAY", false);
            String fileUri = this.currentUri;
            String savePath = file.getAbsolutePath();
            Intent notifyIntent = new Intent();
            notifyIntent.setAction("com.belnetor.aghani_maghribia.FileDownloader.broadcast.DOWNLOADED");
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.FROM_URI", fileUri);
            notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.TO_PATH", savePath);
            notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.AUTOPLAY", autoplay);
            sendBroadcast(notifyIntent);
        }
    }

    private File downloadFile(String sourceUri, String destinationPath, String acceptHeader, Collection unacceptableMimeTypes, boolean overwriteExisting) {
        if (sourceUri == null || destinationPath == null)
            return null;
        File file = new File(destinationPath);
        if (file.isDirectory()) {
            // The file name is derived from the source URL when only a directory is given
            String suggestedName = URLUtil.guessFileName(sourceUri, null, null);
            if (suggestedName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, suggestedName);
        }
        // An existing file is returned without any network access, so the caller still broadcasts
        // DOWNLOADED for it, with no DOWNLOADING before.
        if (!overwriteExisting && file.exists())
            return file;


        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block fully undoes
                // this acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }


            String savePath = file.getAbsolutePath();
            Intent notifyIntent = new Intent();
            notifyIntent.setAction("com.belnetor.aghani_maghribia.FileDownloader.broadcast.DOWNLOADING");
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.FROM_URI", sourceUri);
            notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.TO_PATH", savePath);
            sendBroadcast(notifyIntent);

            // Assigned before the connection opens, so a cancel arriving during the transfer can
            // reach this reporter.
            progressReporter = new DownloadProgressReporter(FileDownloader.this, sourceUri);
            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloadUtils.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpDownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so the catch below turns this into
                    // an ERROR broadcast with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloadUtils.downloadToFile(connection, file, progressReporter);
            }

            return file;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUri, e.getMessage());
        }
        finally {
            // Runs on success, failure and uncaught exceptions alike. The isHeld check covers the
            // case where acquire threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastError(String fileUri, String errorMessage) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.belnetor.aghani_maghribia.FileDownloader.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.FROM_URI", fileUri);
        notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(notifyIntent);
    }

    private void broadcastCancelled(String fileUri) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.belnetor.aghani_maghribia.FileDownloader.broadcast.CANCELLED");
        notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.FROM_URI", fileUri);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(notifyIntent);
    }

    /**
     * Not called in this class. It sends bytes done and total for FROM_URI as one PROGRESS
     * broadcast.
     */
    final void broadcastProgress(String fileUri, long progressBytes, long totalBytes) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.belnetor.aghani_maghribia.FileDownloader.broadcast.PROGRESS");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.FROM_URI", fileUri);
        notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.PROGRESS_BYTES", progressBytes);
        notifyIntent.putExtra("com.belnetor.aghani_maghribia.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(notifyIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.belnetor.aghani_maghribia.FileDownloader.action.CANCEL")) {
                String fileUri = intent.getStringExtra("com.belnetor.aghani_maghribia.extra.FROM_URI");
                // A null FROM_URI cancels whatever is running, and an empty one cancels nothing.
                // Otherwise it must equal currentUri. For example, a cancel for a.mp3 while b.mp3
                // downloads is ignored.
                if (fileUri == null || (fileUri.length() > 0 && fileUri.equals(currentUri))) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                }
            }
        }
        // The cancel intent is still queued here, and onHandleIntent returns at once when it
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops a transfer still in flight when the service is destroyed, through the same flags a
        // cancel sets.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }
}
