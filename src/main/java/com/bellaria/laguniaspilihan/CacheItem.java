/*
 * Holds one cache entry's state in public mutable fields; empty() always returns the same shared
 * instance, so changing its fields changes every caller's empty item.
 */
package com.bellaria.laguniaspilihan;

/** One entry of the audio cache: its file's name, whether it is downloaded, and its status. */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public String filename = "";
    public int priority;

    public static CacheItem empty() {
        return EMPTY;
    }
}
