/*
 * Runs in the background: points a MediaMetadataRetriever at the first URL and sends the listener
 * an AudioMetadata of artist, album and year, or the error text with null metadata when the
 * retriever throws. The retriever is released in every case. report is static and takes the task
 * as a parameter, so any TrackInfoTask holding a retriever can reuse it.
 */
package com.bellaria.laguniaspilihan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags. */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final OnAudioMetadataReadyListener listener;

    public StreamInfoTask(OnAudioMetadataReadyListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so only the URL itself goes to the retriever.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            report(retriever, listener, this);
        } catch (RuntimeException e) {
            // String.valueOf turns a null exception message into "null", so the first argument is
            // never null on this path.
            listener.onAudioMetadataReady(String.valueOf(e.getMessage()), null);
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
        }
        return null;
    }

    static void report(MediaMetadataRetriever retriever, OnAudioMetadataReadyListener listener, TrackInfoTask<?> task) {
        // A cancelled task reports nothing; any of the three tags may be null when the file lacks
        // it.
        if (!task.isCancelled()) {
            listener.onAudioMetadataReady(null, new AudioMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
        }
    }
}
