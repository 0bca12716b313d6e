/*
 * Runs in the background: builds the stream server's /7.html address from the first URL's
 * protocol, host and port, fetches it with a browser user agent, parses it into ShoutcastMetadata
 * and hands both the raw page and the parsed status to the listener unless the task was cancelled.
 * A failed fetch still reports, with null html and the shared empty metadata.
 */
package com.bellaria.laguniaspilihan;

import java.io.IOException;
import java.net.URL;

/** Asks a stream's Shoutcast server for its /7.html status page. */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    /** Receives one item's metadata, or an error with its code. */
    public interface TrackLoadListener {
        void onMetadata(ShoutcastMetadata metadata);

        void onError(String message, int code);
    }

    private final OnShoutcastMetadataReadyListener listener;

    public ShoutcastInfoTask(OnShoutcastMetadataReadyListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        String html = null;
        try {
            // Only urls[0] is used; its path and query are dropped when the status address is
            // built.
            URL stream = new URL(urls[0]);
            // Shoutcast v1 answers the status page only to a browser
            html = Playlist.PlaylistBuilder.fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(), "Mozilla/5.0");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!isCancelled()) {
            listener.onShoutcastMetadataReady(html, ShoutcastMetadata.parse(html));
        }
        return null;
    }
}
