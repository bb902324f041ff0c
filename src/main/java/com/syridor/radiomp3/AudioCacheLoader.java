/*
 * Loads a saved cache map on the IntentService worker thread. The private file named by the
 * FILENAME extra is parsed into a new AudioCacheMap with the default capacity and no listener. The
 * map is then handed to AudioCacheService.registerCacheMap, and the outcome goes back through
 * AudioCacheSaver.answer.
 */
package com.syridor.radiomp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it under that name and
 * answers com.syridor.radiomp3.AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR, each
 * carrying back the extras it was started with (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
        String answer = "LOADED";
        // A missing file ends here as FILE_NOT_FOUND before any map is built; try-with-resources
        // closes the stream on every path.
        try (InputStream in = openFileInput(filename)) {
            // The map is registered only after read succeeds, so a malformed line, which read
            // turns into an IOException, registers nothing and answers ERROR.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheCapacity(), null);
            map.read(in);
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            answer = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.syridor.radiomp3.AudioCacheLoader.broadcast." + answer, intent);
    }
}
