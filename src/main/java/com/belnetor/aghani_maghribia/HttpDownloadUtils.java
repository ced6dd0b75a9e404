package com.belnetor.aghani_maghribia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP side of FileDownloader.
 */
final class HttpDownloadUtils {
    private HttpDownloadUtils() {
    }

    /**
     * Opens the URL and reads the answer's status; an HTTP error status is an IOException.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int status = connection.getResponseCode();
        if (status >= 400) {
            String message = "HTTP " + status + " " + connection.getResponseMessage() + " for " + url;
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * True when the answer's media type, without its parameters, is one of the given types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<?> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        return types.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Writes the body to the file, reporting progress, until it ends or the reporter is cancelled.
     * A cancelled download's partial file is removed.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadProgressReporter reporter) throws IOException {
        long total = connection.getContentLengthLong();
        long done = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while (!reporter.cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                reporter.report(done, total);
            }
        } finally {
            connection.disconnect();
        }
        if (reporter.cancelled)
            file.delete();
    }
}
