package com.belnetor.aghani_maghribia;

/**
 * Hands one download's progress to FileDownloader.broadcastProgress. FileDownloader sets cancelled
 * on the main thread; HttpDownloadUtils reads it on the worker thread and stops.
 */
public class DownloadProgressReporter {
    private final FileDownloader downloader;
    private final String fileUri;
    volatile boolean cancelled;

    public DownloadProgressReporter(FileDownloader downloader, String fileUri) {
        this.downloader = downloader;
        this.fileUri = fileUri;
    }

    void report(long progressBytes, long totalBytes) {
        downloader.broadcastProgress(fileUri, progressBytes, totalBytes);
    }
}
