/*
 * Applies one finished download to a cache map and writes the map back, so the record is kept even
 * when no service holds that map. The map is the registered one from
 * AudioCacheService.getCacheMap, or else one read from the private file, or else an empty one. The
 * item under KEY then gets PATH, the cached flag and DOWNLOADED, and the whole map is rewritten.
 * The service runs in the foreground under AudioCacheSaver's notification.
 */
package com.syridor.radiomp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY at PATH) in the cache map AUDIO_CACHE_FILENAME when that map is
 * not the one in use: the registered map, else the one in its private file, else a new one. The
 * map is written back to its file and com.syridor.radiomp3.AudioCacheUpdater.broadcast.SAVED or
 * ERROR is answered with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.workNotification(this));
        String filename = intent.getStringExtra("com.syridor.radiomp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syridor.radiomp3.extra.KEY");
        String answer = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map built here is never registered, so it lives only for this request and the file
            // is its only record.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheCapacity(), null);
                // Any other read failure, such as a bad line, reaches the outer catch before
                // anything is written, so the file is left untouched.
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map starts empty
                }
            }
            // Touching the key makes it youngest and may evict the eldest item and delete its
            // file; a null PATH is stored as empty, and on a registered map setStatus also tells
            // its callback.
            map.setPath(key, intent.getStringExtra("com.syridor.radiomp3.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Written even when the map is the registered one, so the file matches it.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            answer = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.syridor.radiomp3.AudioCacheUpdater.broadcast." + answer, intent);
    }
}
