/*
 * Keeps one entry per key in an access-ordered LinkedHashMap, so each get or put through itemFor,
 * contains, getItem or getItemPath moves that key to the youngest end. Eviction therefore removes
 * the entry least recently touched. Setters create entries on demand, and only setStatus tells
 * statusCallback, and only on a real change. Every method that touches items locks this map.
 * mergeFrom copies the other map under that map's own lock before taking this one, so it never
 * holds both locks at once.
 */
package com.syridor.radiomp3;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's index: one CacheItem for each audio URI, at most capacity of them. When one more
 * comes, the least recently used item is dropped, its file is deleted, and cacheMapListener is told.
 * A map is saved and loaded as plain text, one item a line, eldest first:
 * key TAB path TAB size TAB flag TAB status.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /**
     * Every insertion here evicts the entry just added (size 1 exceeds capacity 0), and that new
     * entry's path is still empty, so no file is touched; setters then change a detached item and
     * the map stays empty.
     */
    static final AudioCacheMap emptyCacheMap = new AudioCacheMap(0, null);

    /**
     * Package-private and set from outside the class; only setStatus calls it, so put, mergeFrom
     * and read change statuses silently.
     */
    CacheStatusListener.CacheStatusCallback statusCallback;
    /**
     * Called after an eviction only when the item's path named an existing file, with the result
     * of File.delete.
     */
    CacheMapListener cacheMapListener;
    private final int capacity;
    /**
     * The third argument true selects access order, so get refreshes a key as put does;
     * removeEldestEntry runs after each put that adds a new key.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with capacity 3 holding a, b and c, adding d makes size 4 and a, the least
            // recently touched, is dropped; one entry goes per insertion, so a read of more lines
            // than capacity keeps the last ones touched.
            if (size() <= capacity) {
                return false;
            }
            String path = eldest.getValue().path;
            File file = new File(path);
            // An empty path means no file was recorded, and a file that is already gone is dropped
            // without telling the listener.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (cacheMapListener != null) {
                    cacheMapListener.onFileDeleted(eldest.getKey(), path, success);
                }
            }
            // The entry goes even when the delete fails; the listener then gets success false.
            return true;
        }
    };

    public AudioCacheMap(int capacity, CacheMapListener cacheMapListener) {
        this.capacity = capacity;
        this.cacheMapListener = cacheMapListener;
    }

    /**
     * A new key gets a default item (empty path, size 0, flag false, READY), and inserting it may
     * evict the eldest; callers hold the lock.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A key that is tracked but not flagged counts as absent; the lookup still refreshes the key's
     * recency.
     */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * containsKey is not an access, so unlike contains and getItem this leaves the eviction order
     * as it was.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the live item held by the map, so later setters show through it; an unknown key gets
     * a fresh default item that is not added.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The lock is taken inside getItemPath; an unknown key has an empty path and so an empty name.
     */
    public String getItemName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's last segment; "name-1.ext", "name-2.ext" and
     * so on when a file already takes it.
     */
    public String createPath(String uri) {
        // A URI with no path segment is named audio; a slash inside a decoded segment becomes an
        // underscore so the name cannot leave getDirectory().
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null || name.isEmpty() ? "audio" : name.replace('/', '_');
        // dot > 0 keeps a leading dot in the base: .mp3 has no extension, while a.b.mp3 splits
        // into a.b and .mp3.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Example: when song.mp3 and song-1.mp3 already exist, the loop stops at song-2.mp3.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        // null is stored as empty, so removeEldestEntry and write never meet a null path.
        itemFor(key).path = path != null ? path : "";
    }

    public synchronized void setFlag(String key, boolean flag) {
        itemFor(key).flag = flag;
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(key);
        // Setting the same status again is ignored, so a repeat fires no callback.
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Size is set first, so a status callback already sees the new size.
     */
    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Adds the other map's items; where both hold a key, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copy keeps the other map's eldest-first order, so its items arrive in that order and
        // its youngest ends up youngest here.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem from = entry.getValue();
                // Fields are copied into this map's own CacheItem, so the two maps never share an
                // item; each new key may evict this map's eldest.
                put(entry.getKey(), from.path, from.size, from.flag, from.status);
            }
        }
    }

    /**
     * Callers must hold this map's lock.
     */
    private void put(String key, String path, int size, boolean flag, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(key);
        item.path = path;
        item.size = size;
        item.flag = flag;
        item.status = status;
    }

    /**
     * Iterating entrySet does not reorder the map; out is flushed but not closed, so the caller
     * owns the stream. Keys and paths must hold no tab or line break to read back.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.flag + "\t" + item.status.name() + "\n");
        }
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Limit -1 keeps trailing empty fields, so an empty status reaches valueOf and fails.
            // Fewer than five fields, a bad size or an unknown status throws, while any flag text
            // but true (in any case) reads as false.
            String[] fields = line.split("\t", -1);
            try {
                // Lines read before a bad one stay in the map, because put has already stored
                // them.
                put(fields[0], fields[1], Integer.parseInt(fields[2]), Boolean.parseBoolean(fields[3]), CacheItem.CacheStatus.valueOf(fields[4]));
            } catch (RuntimeException e) {
                throw new IOException("Not a cache map line: " + line, e);
            }
        }
    }
}
