/*
 * Receives the changed item's key and its new CacheItem state.
 */
package com.ixlerel.dev863890.app957254;

/**
 * Told by an AudioCacheMap each time the state of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
