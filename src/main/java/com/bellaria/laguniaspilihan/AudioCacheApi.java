/*
 * Declares the callback through which the audio cache announces a uri's new status.
 */
package com.bellaria.laguniaspilihan;

/** What the audio cache tells its clients. */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
