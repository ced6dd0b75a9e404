package com.belnetor.aghani_maghribia;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the store from EXTRA_AUDIO_CACHE to the app's private file named by EXTRA_FILENAME, one
 * line an entry (URL, path, cached, status, progress, split by tabs), and answers with
 * AudioCacheSaver SAVED, or ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        try (Writer out = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.status.name() + "\t" + item.progress + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent notifyIntent = new Intent("com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast." + result);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(notifyIntent);
    }
}
