/*
 * A mutable per-URL cache record whose public fields are changed in place. empty() returns a new
 * record on each call, with all defaults: not cached, an empty file name, state NONE and value 0.
 */
package com.ixlerel.dev863890.app957254;

/**
 * The cache record of one URL: whether a downloaded copy is kept, the copy's file name inside the
 * cache directory, the URL's state and its stored play position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so changing the copy leaves this record as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.value = value;
        return item;
    }
}
