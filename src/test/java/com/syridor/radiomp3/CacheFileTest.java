/*
 * Checks how the service persists cache maps to app-private files and reads them back. Each test
 * drives the created service either directly through switchCacheMap and the item setters or by
 * sending intents through AudioCacheStart. It then inspects the current map, the files on disk,
 * the static map registry and the recorded broadcasts. readFile and writeFile go around the
 * service, so a file's contents can be checked or prepared on their own.
 */
package com.syridor.radiomp3;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import static com.syridor.radiomp3.AudioCacheStart.intent;
import static com.syridor.radiomp3.AudioCacheStart.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving, loading, switching and merging cache maps through their private files. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest extends AudioCacheTestBase {

    /** Makes name the current map, holding two items, and saves it. */
    private void saveTwoItems(String name) throws Exception {
        // The controller is drained after the switch and before any items are set, so the items
        // land in the map the switch ends on.
        service.switchCacheMap(name, false);
        AudioCacheStart.drain(controller);
        service.currentCache.setPath("u1", "/music/u1.mp3");
        service.setItemFlag("u1", true);
        service.setItemStatus("u1", CacheItem.CacheStatus.DOWNLOADED);
        // u2 is given only a size, so the tests expect it to be tracked but do not check it as
        // cached, unlike the flagged and downloaded u1.
        service.setItemSize("u2", 3);
        send(controller, intent("SAVE_CACHE"));
    }

    private AudioCacheMap readFile(String name) throws Exception {
        // A standalone map kept apart from any map the service holds, so the file's own contents
        // are what get checked.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheCapacity(), null);
        try (InputStream in = app.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    private void writeFile(String name, String key) throws Exception {
        // Capacity 1 is enough for the single flagged key written here.
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.setFlag(key, true);
        try (OutputStream out = app.openFileOutput(name, 0)) {
            map.write(out);
        }
    }

    @Test
    public void saveCacheWritesTheFileAndSkipsAnUnchangedMap() throws Exception {
        saveTwoItems("saved");
        AudioCacheMap saved = readFile("saved");
        assertTrue(saved.contains("u1") && saved.isTracked("u2"));
        assertEquals(Arrays.asList("/music/u1.mp3", 3), Arrays.asList(saved.getItemPath("u1"), saved.getItem("u2").getSize()));
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED FILENAME=saved"));

        // A second save of the untouched map with ONLY_IF_CHANGED must leave no further started
        // service behind.
        AudioCacheStart.run(controller, intent("SAVE_CACHE", "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void loadCacheReadsTheCurrentMapBackAndReportsAMissingOrBrokenFile() throws Exception {
        saveTwoItems("loaded");
        AudioCacheMap before = service.currentCache;
        send(controller, intent("LOAD_CACHE"));
        // Loading replaces the current map object instead of refilling it, and the new object is
        // the one registered under the file name.
        assertNotSame(before, service.currentCache);
        assertSame(AudioCacheService.getCacheMap("loaded"), service.currentCache);
        assertTrue(service.isCached("u1") && service.isTracked("u2"));
        assertEquals("/music/u1.mp3", service.getItemPath("u1"));
        assertTrue(broadcasts.contains("AudioCache.broadcast.LOADED FILENAME=loaded"));

        writeFile("other", "from-other");
        send(controller, intent("LOAD_CACHE", "FILENAME", "other"));
        // Loaded twice to show that a repeat load still broadcasts LOADED each time. Loading by an
        // explicit FILENAME leaves currentFilename at "loaded".
        send(controller, intent("LOAD_CACHE", "FILENAME", "other"));
        assertEquals(2, Collections.frequency(broadcasts, "AudioCache.broadcast.LOADED FILENAME=other"));
        assertTrue(AudioCacheService.getCacheMap("other").contains("from-other"));
        assertEquals("loaded", service.currentFilename);

        try (OutputStream out = app.openFileOutput("broken", 0)) {
            out.write("not a map\n".getBytes());
        }
        // A missing file and a file of unparsable text both end in an ERROR broadcast with an
        // empty FILE field. The list is cleared first so that each name is judged on its own
        // broadcasts.
        for (String name : new String[] {"absent", "broken"}) {
            broadcasts.clear();
            send(controller, intent("LOAD_CACHE", "FILENAME", name));
            assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR FILE="));
        }
    }

    @Test
    public void switchCacheMapGoesToARegisteredMapAtOnceAndLoadsAnUnregisteredOne() throws Exception {
        service.setItemFlag("in-use", true);
        service.setItemFlag("in-both", true);
        AudioCacheMap registered = new AudioCacheMap(AudioCacheService.getDefaultCacheCapacity(), null);
        registered.setFlag("registered", true);
        registered.setFlag("in-both", false);
        AudioCacheService.registerCacheMap("switch-registered", registered);
        // A registered map becomes current at once, and flags set on the previous map carry over:
        // in-both stays cached even though registered had cleared it.
        service.switchCacheMap("switch-registered", true);
        assertSame(registered, service.currentCache);
        assertTrue(service.isCached("registered") && service.isCached("in-use") && service.isCached("in-both"));

        writeFile("switch-file", "from-file");
        service.switchCacheMap("switch-file", true);
        // The flag is set after switching to an unregistered name but before draining. It must
        // survive the load of switch-file, while the earlier map's registered key does not.
        service.setItemFlag("while-loading", true);
        AudioCacheStart.drain(controller);
        assertEquals("switch-file", service.currentFilename);
        assertTrue(service.isCached("from-file") && service.isCached("while-loading"));
        assertFalse(service.isTracked("registered"));
        assertTrue(broadcasts.contains("AudioCache.broadcast.LOADED FILENAME=switch-file"));
    }

    @Test
    public void anOldCacheFileIsMergedIntoTheCurrentMapAndDeleted() throws Exception {
        writeFile("old-map", "old");
        service.setItemFlag("current", true);
        // An AudioCacheLoader intent with MERGE_AND_DELETE adds the file's items to the current
        // map, deletes the file and leaves no map registered under that name.
        send(controller, intent("AudioCacheLoader", "FILENAME", "old-map", "MERGE_AND_DELETE", true));
        assertTrue(service.isCached("old") && service.isCached("current"));
        assertFalse(app.getFileStreamPath("old-map").exists());
        assertNull(AudioCacheService.getCacheMap("old-map"));
        assertTrue(broadcasts.contains("AudioCache.broadcast.LOADED FILENAME=old-map"));

        send(controller, intent("AudioCacheLoader", "FILENAME", "no-map", "MERGE_AND_DELETE", true));
        // After both loader intents, old-map and no-map are each flagged true under a notfound_
        // key in the AudioCacheService preferences.
        SharedPreferences preferences = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("notfound_old-map", false) && preferences.getBoolean("notfound_no-map", false));
    }
}
