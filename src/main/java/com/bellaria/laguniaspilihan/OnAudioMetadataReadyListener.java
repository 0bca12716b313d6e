/*
 * Callback through which finished audio metadata work reports its outcome.
 */
package com.bellaria.laguniaspilihan;

public interface OnAudioMetadataReadyListener {
    /** error is null on success. */
    void onAudioMetadataReady(String error, AudioMetadata metadata);
}
