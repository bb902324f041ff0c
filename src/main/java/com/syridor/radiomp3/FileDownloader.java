/*
 * Downloads one URI per request on the IntentService worker thread, and requests queue and run one
 * after another. The body goes into a .part file beside TO_PATH, which replaces the target only
 * after the whole body is read. onDestroy sets destroyed on the main thread, and the copy loop
 * polls it between reads to abandon the transfer. reply sends every outcome as a local broadcast
 * built on a copy of the request: DOWNLOADING, then PROGRESS at most every half second, then
 * DOWNLOADED, CANCELLED or ERROR.
 */
package com.syridor.radiomp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one download after another on its own thread, and
 * answers with com.syridor.radiomp3.FileDownloader.broadcast.* local broadcasts that carry back
 * the extras it was started with.
 */
public class FileDownloader extends IntentService {
    /**
     * volatile because the main thread writes it in onDestroy while the worker thread reads it.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.syridor.radiomp3.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.syridor.radiomp3.extra.TO_PATH"));
        // Unless OVERWRITE is true, an existing target is refused before any network use.
        if (target.exists() && !intent.getBooleanExtra("com.syridor.radiomp3.extra.OVERWRITE", false)) {
            fail(intent, "File exists: " + target);
            return;
        }
        // The .part file sits in the target's directory; one left from an earlier run is
        // overwritten by FileOutputStream.
        File partFile = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.syridor.radiomp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code outside 200 to 299 fails, for example as
            // HTTP 404 followed by the message and the URI.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                fail(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            // String.valueOf turns a missing content type into the text null, and everything after
            // the first semicolon is dropped, so a type with a charset parameter keeps only its
            // type.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syridor.radiomp3.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the received type is lower-cased, so entries in the list must already be lower
            // case to match.
            if (unacceptable != null && unacceptable.contains(type.toLowerCase(Locale.ROOT))) {
                fail(intent, "Unacceptable type " + type + ": " + fromUri);
                return;
            }
            reply("DOWNLOADING", intent);
            // -1 when the server sends no length; PROGRESS then carries -1 as TOTAL_BYTES until
            // the final report.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at end of stream, so the loop ends there or on an exception.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Checked once per chunk, so a cancel waits for the current read to return.
                    // The partial file is removed and CANCELLED is sent, and finally still
                    // disconnects.
                    if (destroyed) {
                        partFile.delete();
                        reply("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // lastReport starts at 0, so the first chunk reports at once; after that
                    // reports come at least 500 ms of uptime apart.
                    if (SystemClock.uptimeMillis() - lastReport >= 500) {
                        lastReport = SystemClock.uptimeMillis();
                        reportProgress(intent, progress, total);
                    }
                }
            }
            // A final report always follows the loop; with an unknown length the total becomes the
            // byte count, so progress equals total.
            reportProgress(intent, progress, total > 0 ? total : progress);
            // An existing target, reached only with OVERWRITE, is deleted first. A failed delete
            // or rename becomes an IOException, so the catch removes the .part file and answers
            // ERROR.
            if ((target.exists() && !target.delete()) || !partFile.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            reply("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            fail(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportProgress(Intent request, long progress, long total) {
        // Copying the request keeps the added extras from piling up on it across reports.
        reply("PROGRESS", new Intent(request).putExtra("com.syridor.radiomp3.extra.PROGRESS_BYTES", progress)
                .putExtra("com.syridor.radiomp3.extra.TOTAL_BYTES", total));
    }

    private void fail(Intent request, String errorMessage) {
        reply("ERROR", new Intent(request).putExtra("com.syridor.radiomp3.extra.ERROR_MESSAGE", errorMessage));
    }

    private void reply(String name, Intent data) {
        AudioCacheSaver.answer(this, "com.syridor.radiomp3.FileDownloader.broadcast." + name, data);
    }
}
