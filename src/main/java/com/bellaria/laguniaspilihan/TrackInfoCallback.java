/*
 * A single-method callback that delivers a looked-up TrackInfo, or null.
 */
package com.bellaria.laguniaspilihan;

public interface TrackInfoCallback {
    /** info is null when none was found. */
    void onTrackInfo(TrackInfo info);
}
