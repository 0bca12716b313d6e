/*
 * Reads the tags of one asset file on a background thread with MediaMetadataRetriever and passes
 * them to the listener through StreamInfoTask.report. A failure sends the listener the exception's
 * message with no metadata, and the retriever and descriptor are always released.
 */
package com.bellaria.laguniaspilihan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset file's tags. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final OnAudioMetadataReadyListener listener;

    public AssetInfoTask(OnAudioMetadataReadyListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length select the asset's bytes
            // inside the file that holds it.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            StreamInfoTask.report(retriever, listener, this);
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null" rather than passing null
            // on.
            listener.onAudioMetadataReady(String.valueOf(e.getMessage()), null);
        } finally {
            // Runs on success and failure alike; an IOException from closing the descriptor is
            // ignored.
            try {
                retriever.release();
                files[0].close();
            } catch (java.io.IOException ignored) {
            }
        }
        return null;
    }
}
