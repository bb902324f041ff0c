/*
 * Robolectric tests of AudioCacheService. They drive it through start intents that
 * AudioCacheStart.send runs to completion, and through direct calls on the service or on the
 * object a bound client gets. service, controller, app and broadcasts are inherited from
 * AudioCacheTestBase, and broadcasts is compared with lines in AudioCacheStart.describe form. Each
 * test therefore checks both the item state and the exact local broadcasts that followed.
 */
package com.syridor.radiomp3;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.syridor.radiomp3.AudioCacheStart.intent;
import static com.syridor.radiomp3.AudioCacheStart.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AudioCacheTestBase {

    /**
     * Creates a real file in the cache directory and records it as the key's cached path. When
     * name is already a directory, createNewFile fails but the directory is accepted, which the
     * capacity test uses to get a path that File.delete cannot remove.
     */
    private File cachedFile(String key, String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() || file.isDirectory());
        service.currentCache.setPath(key, file.getPath());
        service.setItemFlag(key, true);
        return file;
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() throws Exception {
        send(controller, intent("START"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // mReceivers is LocalBroadcastManager's private map keyed by receiver and is read by
        // reflection. Only receiver classes are compared, so other receivers do not fail the
        // check.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        Set<Class<?>> types = receivers.keySet().stream().map(Object::getClass).collect(Collectors.toSet());
        assertTrue(types.containsAll(Arrays.asList(AudioCacheService.FileDownloaderReceiver.class,
                AudioCacheService.AudioCacheSaverReceiver.class, AudioCacheService.AudioCacheLoaderReceiver.class,
                AudioCacheService.AudioCacheUpdaterReceiver.class)));
    }

    @Test
    public void aBoundClientSetsAndReadsItems() throws Exception {
        // Casts onBind's result to ServiceBinder, as a client bound in the same process would.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        File file = cachedFile("http://h/a.mp3", "a.mp3");
        bound.setItemSizeAndStatus("http://h/a.mp3", 10, CacheItem.CacheStatus.DOWNLOADED);
        // b is never flagged, so it is tracked but not cached; c is never touched, so it is
        // untracked with an empty path.
        bound.setItemSize("http://h/b.mp3", 20);
        bound.setItemStatus("http://h/b.mp3", CacheItem.CacheStatus.QUEUED);

        CacheItem a = bound.getCacheItem("http://h/a.mp3");
        assertEquals(Arrays.asList(file.getPath(), 10, true, CacheItem.CacheStatus.DOWNLOADED),
                Arrays.asList(a.getPath(), a.getSize(), a.isCached(), a.getStatus()));
        assertEquals(20, bound.getCacheItem("http://h/b.mp3").getSize());
        assertTrue(bound.isCached("http://h/a.mp3"));
        assertFalse(bound.isCached("http://h/b.mp3"));
        assertTrue(bound.isTracked("http://h/b.mp3"));
        assertFalse(bound.isTracked("http://h/c.mp3"));
        assertEquals("a.mp3", bound.getItemName("http://h/a.mp3"));
        assertEquals("", bound.getItemPath("http://h/c.mp3"));
        // cachedFile created a.mp3 directly in the cache directory, so its parent is that
        // directory.
        assertEquals(file.getParent(), bound.getCacheDirectory());
    }

    @Test
    public void statusChangesAreBroadcastAndReachTheCallback() {
        List<String> heard = new ArrayList<>();
        service.setCacheStatusCallback((file, status) -> heard.add(file + " " + status));
        // The second QUEUED is no change and setItemFlag touches no status, so only two changes
        // are heard. Idling the main looper delivers the posted local broadcasts before the lists
        // are checked.
        service.setItemStatus("u", CacheItem.CacheStatus.QUEUED);
        service.setItemStatus("u", CacheItem.CacheStatus.QUEUED);
        service.setItemFlag("u", true);
        service.setItemStatus("u", CacheItem.CacheStatus.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("u QUEUED", "u ERROR"), heard);
        assertEquals(Arrays.asList("AudioCache.broadcast.STATUS_CHANGE FILE=u STATUS=QUEUED",
                "AudioCache.broadcast.STATUS_CHANGE FILE=u STATUS=ERROR"), broadcasts);
    }

    @Test
    public void oneItemPastTheCapacityDropsTheEldestAndItsFile() throws Exception {
        File eldest = cachedFile("eldest", "eldest.mp3");
        // A directory named stuck that holds a subfolder cannot be removed by File.delete, so
        // evicting stuck reports a failed delete.
        assertTrue(new File(service.getCacheDirectory(), "stuck/keeps-the-folder").mkdirs());
        File stuck = cachedFile("stuck", "stuck");
        // Two files plus keys k3 up to the capacity fill the map exactly, so nothing is evicted
        // yet and no broadcast appears.
        for (int i = 3; i <= AudioCacheService.getDefaultCacheCapacity(); i++) {
            service.setItemFlag("k" + i, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(eldest.exists() && broadcasts.isEmpty());

        // one-more evicts eldest. Reading k3 makes it youngest, so two-more evicts stuck and
        // three-more evicts k4 in place of k3. k4 has no path, so its eviction sends nothing.
        service.setItemFlag("one-more", true);
        service.getCacheItem("k3");
        service.setItemFlag("two-more", true);
        service.setItemFlag("three-more", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eldest.exists() || service.isTracked("eldest") || service.isTracked("stuck") || service.isTracked("k4"));
        assertTrue(service.isTracked("k3"));
        // The deleted file is reported as DELETED with its URI and path, the failed delete as
        // ERROR with the formatted unable_to_delete_file text.
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED FROM_URI=eldest TO_PATH=" + eldest,
                "AudioCache.broadcast.ERROR ERROR_MESSAGE=" + app.getString(R.string.unable_to_delete_file, stuck.getPath())
                        + " FILE=stuck"), broadcasts);
    }

    @Test
    public void deleteRemovesCachedFilesAndNeedsANetwork() throws Exception {
        File a = cachedFile("http://h/a.mp3", "a.mp3");
        File b = cachedFile("http://h/b.mp3", "b.mp3");
        // Only a is DOWNLOADED, so only a's delete resets and broadcasts a status (READY); b was
        // READY and sends just DELETED, and the unknown URI sends nothing.
        service.setItemStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        send(controller, intent("DELETE", "FROM_URI", "http://h/a.mp3"));
        send(controller, intent("DELETE", "FROM_URI", "http://h/b.mp3"));
        send(controller, intent("DELETE", "FROM_URI", "http://h/unknown.mp3"));
        assertFalse(a.exists() || b.exists() || service.isCached("http://h/a.mp3") || service.isCached("http://h/b.mp3"));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem("http://h/a.mp3").getStatus());
        assertEquals(Arrays.asList("AudioCache.broadcast.STATUS_CHANGE FILE=http://h/a.mp3 STATUS=DOWNLOADED",
                "AudioCache.broadcast.STATUS_CHANGE FILE=http://h/a.mp3 STATUS=READY",
                "AudioCache.broadcast.DELETED FROM_URI=http://h/a.mp3 TO_PATH=" + a,
                "AudioCache.broadcast.DELETED FROM_URI=http://h/b.mp3 TO_PATH=" + b), broadcasts);

        File c = cachedFile("http://h/c.mp3", "c.mp3");
        // With no active network, deleteCachedFile returns false and the file stays.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.deleteCachedFile("http://h/c.mp3"));
        assertTrue(c.exists());
    }

    @Test
    public void setItemAppliesTheExtrasThatItCarries() throws Exception {
        send(controller, intent("SET_ITEM", "FROM_URI", "u1", "FLAG", true, "SIZE", 5, "STATUS", "DOWNLOADED"));
        // u2 gets only a size, so its flag and status keep their defaults. The third intent has no
        // FROM_URI, and the final assert shows that no item was added under null.
        send(controller, intent("SET_ITEM", "FROM_URI", "u2", "SIZE", 7));
        send(controller, intent("SET_ITEM", "FLAG", true, "SIZE", 9));
        CacheItem u1 = service.getCacheItem("u1");
        CacheItem u2 = service.getCacheItem("u2");
        assertEquals(Arrays.asList(true, 5, CacheItem.CacheStatus.DOWNLOADED, false, 7, CacheItem.CacheStatus.READY),
                Arrays.asList(u1.isCached(), u1.getSize(), u1.getStatus(), u2.isCached(), u2.getSize(), u2.getStatus()));
        assertFalse(service.isTracked(null));
    }
}
