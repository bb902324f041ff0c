/*
 * A mutable record. Its package-private fields let AudioCacheMap write them directly, while code
 * outside the package reads them through the getters.
 */
package com.syridor.radiomp3;

/**
 * One entry of an AudioCacheMap: where the audio file is kept, its size, whether the file is
 * cached (the flag) and the state of its download.
 */
public class CacheItem {
    public enum CacheStatus {
        /**
         * write saves a status by name() and read restores it with valueOf, so renaming a constant
         * stops older files from loading.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    int size;
    boolean flag;
    CacheStatus status = CacheStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public boolean isCached() {
        return flag;
    }

    public CacheStatus getStatus() {
        return status;
    }
}
