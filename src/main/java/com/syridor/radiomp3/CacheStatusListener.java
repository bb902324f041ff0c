/*
 * AudioCacheMap.setStatus calls such a callback on the setter's thread, under the map's lock, only
 * when a status really changes.
 */
package com.syridor.radiomp3;

/**
 * Implemented by AudioCacheService: a client hands it a callback that hears every status change
 * of the items in the map in use.
 */
public interface CacheStatusListener {
    void setCacheStatusCallback(CacheStatusCallback callback);

    interface CacheStatusCallback {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
