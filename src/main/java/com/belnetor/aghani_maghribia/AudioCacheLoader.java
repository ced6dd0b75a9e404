/*
 * Reads the saved store on the worker thread and broadcasts it back. The LOADED intent is built
 * first and is switched to ERROR on any read or parse failure. Both answers echo the file name, so
 * a receiver can match the answer to the load it asked for.
 */
package com.belnetor.aghani_maghribia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file named by EXTRA_FILENAME, as AudioCacheSaver wrote it, and answers
 * with AudioCacheLoader LOADED and the store in EXTRA_AUDIO_CACHE, or ERROR when the file is
 * missing or can't be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent notifyIntent = new Intent("com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache = new AudioCacheMap();
        // openFileInput reads from the app's private files folder, where AudioCacheSaver's
        // openFileOutput writes, so a file that was never saved throws here and ends in the catch.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Fields come in the saver's order: URL, path, cached, status, progress; the limit
                // -1 keeps empty fields at the end instead of dropping them.
                String[] fields = line.split("\t", -1);
                cache.setPath(fields[0], fields[1]);
                cache.setCached(fields[0], Boolean.parseBoolean(fields[2]));
                // setItem goes through setStatus, which would notify a listener, but this fresh
                // store has none, so loading sends no status change.
                cache.setItem(fields[0], Integer.parseInt(fields[4]), DownloadStatus.valueOf(fields[3]));
            }
            notifyIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            notifyIntent.setAction("com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.ERROR");
        }
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(notifyIntent);
    }
}
