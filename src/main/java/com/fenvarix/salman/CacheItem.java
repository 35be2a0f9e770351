/*
 * A mutable record of one cached URL. The fields are public, and AudioCacheMap guards them with
 * its own lock.
 */
package com.fenvarix.salman;

/**
 * One entry of an AudioCacheMap: whether its file is cached, where the file is, its State, its
 * download progress and the resId given with AudioCacheMap.setStatusAt.
 */
public class CacheItem {

    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public boolean cached;
    /**
     * The defaults are no path and READY until a setter changes them.
     */
    public String path = "";
    public State state = State.READY;
    public int progress;
    public int resId;

    /**
     * An item with no path, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
