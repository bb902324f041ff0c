/*
 * Runs real downloads through the service against an in-process HTTP server that is started before
 * each test and stopped after it. The server counts requests, so tests can tell a fetch from a
 * cache hit, and it chooses the body and content type by path. Tests start downloads with DOWNLOAD
 * intents or direct calls. They then check the files in the cache directory, each item's status
 * and path, the progress notifications, the foreground state, the saved map files and the
 * broadcast texts.
 */
package com.syridor.radiomp3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.syridor.radiomp3.AudioCacheStart.intent;
import static com.syridor.radiomp3.AudioCacheStart.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from a small HTTP server on 127.0.0.1: two audio files, a text/html page and a 404. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AudioCacheTestBase {
    /**
     * 70000 bytes, all set to 7 in startServer, so a byte-for-byte comparison catches a short or
     * altered file; b.mp3 is served as 3000 zero bytes.
     */
    private static final byte[] AUDIO = new byte[70000];
    /**
     * Counts every request the server handles, whatever the path.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Every path other than /a.mp3 and /b.mp3 gets the small HTML body. /missing.mp3 is
            // still typed audio/mpeg but is answered with 404, and /page.html is sent as text/html
            // with 200.
            byte[] body = path.equals("/a.mp3") ? AUDIO : path.equals("/b.mp3") ? new byte[3000] : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsTwoAudioFilesIntoTheCacheAndSavesTheMap() throws Exception {
        // A fresh empty map is registered and made current, so the saved downloads file holds only
        // these two items.
        AudioCacheService.registerCacheMap("downloads", new AudioCacheMap(AudioCacheService.getDefaultCacheCapacity(), null));
        service.switchCacheMap("downloads", false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> progress = new ArrayList<>();
        AudioCacheStart.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                    // Captures the notification under R.id.audio_download_notification on each
                    // progress broadcast, so the list's last entry shows the final progress state.
                    progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
                }
            }
        });
        AudioCacheStart.run(controller, intent("DOWNLOAD", "FROM_URI", base + "a.mp3"));
        send(controller, intent("DOWNLOAD", "FROM_URI", base + "b.mp3"));

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            String uri = base + name;
            String path = service.getItemPath(uri);
            // Each file is stored in the cache directory under the last path segment of its URI.
            assertEquals(new File(service.getCacheDirectory(), name).getPath(), path);
            assertEquals(name.equals("a.mp3") ? 70000 : 3000, Files.readAllBytes(new File(path).toPath()).length);
            assertTrue(service.isCached(uri) && service.getCacheItem(uri).getStatus() == CacheItem.CacheStatus.DOWNLOADED);
            assertTrue(broadcasts.containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING FROM_URI=" + uri + " TO_PATH=" + path,
                    "AudioCache.broadcast.DOWNLOADED FROM_URI=" + uri + " TO_PATH=" + path)));
        }
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(base + "a.mp3")).toPath()));
        Notification last = progress.get(progress.size() - 1);
        // The last progress notification belongs to b.mp3, the later download, and shows progress
        // equal to its maximum: 3000 of 3000 bytes.
        assertEquals(Arrays.asList("b.mp3", 3000, 3000), Arrays.asList(last.extras.getString(Notification.EXTRA_TEXT),
                last.extras.getInt(Notification.EXTRA_PROGRESS), last.extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED FILENAME=downloads"));
        // Reads the saved file straight from disk to prove the map was written out and is not only
        // held in memory.
        AudioCacheMap saved = new AudioCacheMap(2, null);
        try (InputStream in = new FileInputStream(app.getFileStreamPath("downloads"))) {
            saved.read(in);
        }
        assertTrue(saved.contains(base + "a.mp3") && saved.contains(base + "b.mp3"));
    }

    @Test
    public void aCachedUriIsNotFetchedAgainUnlessOverwrittenAndAutoplayIsSent() throws Exception {
        // With AUTOPLAY set, the service sends this immutable play broadcast, and it appears as
        // the first recorded broadcast intent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        send(controller, intent("DOWNLOAD", "FROM_URI", base + "a.mp3", "AUTOPLAY", true, "AUTOPLAY_INTENT", play));
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        String path = service.getItemPath(base + "a.mp3");

        send(controller, intent("DOWNLOAD", "FROM_URI", base + "a.mp3"));
        // The count stays at 1: a cached URI yields ALREADY_IN_CACHE with its existing path and no
        // new request.
        assertEquals(1, requests.get());
        assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE FROM_URI=" + base + "a.mp3 TO_PATH=" + path));
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE forces a second request and rewrites the same path with the full body.
        send(controller, intent("DOWNLOAD", "FROM_URI", base + "a.mp3", "OVERWRITE", true));
        assertEquals(2, requests.get());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(base + "a.mp3")).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void rejectedTypesHttpErrorsAndNoNetworkLeaveNoFile() throws Exception {
        send(controller, intent("DOWNLOAD", "FROM_URI", base + "page.html"));
        send(controller, intent("DOWNLOAD", "FROM_URI", base + "missing.mp3"));
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            // Both failures leave the item tracked with ERROR status and leave neither the final
            // file nor its .part file on disk.
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(base + name).getStatus());
            assertFalse(new File(service.getItemPath(base + name)).exists());
            assertFalse(new File(service.getItemPath(base + name) + ".part").exists());
        }
        // Each error text gives the reason (the rejected content type or the HTTP status line)
        // followed by the URI, and FILE repeats the URI.
        assertTrue(broadcasts.containsAll(Arrays.asList(
                "AudioCache.broadcast.ERROR ERROR_MESSAGE=Unacceptable type text/html: " + base + "page.html FILE=" + base + "page.html",
                "AudioCache.broadcast.ERROR ERROR_MESSAGE=HTTP 404 Not Found: " + base + "missing.mp3 FILE=" + base + "missing.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, startDownload returns false, no service is started and the URI
        // is never tracked; downloadFile also returns false here.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "b.mp3", false, false, null));
        assertFalse(service.downloadFile(""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(service.isTracked(base + "b.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherMapIsRecordedInThatMapsFile() throws Exception {
        // Two small registered maps of capacity 8. The download starts while map-a is current, and
        // map-b is switched in before the controller is drained.
        AudioCacheService.registerCacheMap("map-a", new AudioCacheMap(8, null));
        AudioCacheService.registerCacheMap("map-b", new AudioCacheMap(8, null));
        service.switchCacheMap("map-a", false);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheStart.run(controller, intent("DOWNLOAD", "FROM_URI", base + "b.mp3", "AUTOPLAY", true, "AUTOPLAY_INTENT", play));
        service.switchCacheMap("map-b", false);
        AudioCacheStart.drain(controller);

        String path = new File(service.getCacheDirectory(), "b.mp3").getPath();
        assertEquals(3000, new File(path).length());
        AudioCacheMap saved = new AudioCacheMap(8, null);
        try (InputStream in = new FileInputStream(app.getFileStreamPath("map-a"))) {
            saved.read(in);
        }
        assertTrue(saved.contains(base + "b.mp3"));
        // map-a's saved file holds the item with its cache path and DOWNLOADED status, even though
        // map-b was current during the drain.
        assertEquals(path, saved.getItemPath(base + "b.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(base + "b.mp3").getStatus());
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED FROM_URI=" + base + "b.mp3 TO_PATH=" + path));
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A failing download started under map-b, followed by a switch back to map-a before
        // draining, must still end with the foreground stopped.
        AudioCacheStart.run(controller, intent("DOWNLOAD", "FROM_URI", base + "missing.mp3"));
        service.switchCacheMap("map-a", false);
        AudioCacheStart.drain(controller);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
