/*
 * Saves a registered cache map and holds two helpers that the other services share. onHandleIntent
 * runs on the IntentService worker thread. It goes to the foreground with workNotification, looks
 * the map up with AudioCacheService.getCacheMap and writes it with AudioCacheMap.write. answer is
 * the common reply path: the loader, the updater, FileDownloader and this class all report their
 * outcome through it as a local broadcast.
 */
package com.syridor.radiomp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, off the main
 * thread, and answers com.syridor.radiomp3.AudioCacheSaver.broadcast.SAVED, CANCELLED (no map
 * under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that AudioCacheSaver and AudioCacheUpdater show while they work.
     */
    static Notification workNotification(Context context) {
        // Posted on the audio_cache channel; ongoing, so it cannot be dismissed while the work
        // runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Sends a helper's local broadcast reply, carrying back the extras of the request.
     */
    static void answer(Context context, String action, Intent request) {
        // The DEFAULT category means a receiver must list that category in its filter, as
        // AudioCacheStart.listen does. putExtras copies every extra of the request, so a receiver
        // can match each reply to its request.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        // LocalBroadcastManager keeps the reply inside the app's process and delivers it later on
        // the main looper, not during this call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheUpdater uses the same notification id, so the two services share one
        // notification.
        startForeground(R.id.audio_cache_notification, workNotification(this));
        String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String answer = "SAVED";
        // A name with no registered map is no error: nothing is written and the existing file
        // stays as it was.
        if (map == null) {
            answer = "CANCELLED";
        } else {
            // MODE_PRIVATE replaces earlier content; a filename that contains a path separator
            // makes openFileOutput throw IllegalArgumentException, which answers ERROR.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            } catch (IOException | IllegalArgumentException e) {
                answer = "ERROR";
            }
        }
        answer(this, "com.syridor.radiomp3.AudioCacheSaver.broadcast." + answer, intent);
    }
}
